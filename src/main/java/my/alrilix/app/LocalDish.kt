/*
 * Value record of a dish key, its cuisine, label and towns.
 */
package my.alrilix.app

data class LocalDish(val key: String, val cuisine: String, val label: String, val towns: List<String>)
