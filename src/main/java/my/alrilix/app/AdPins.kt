/*
 * Groups a list of sponsored branch map pins with an integer validS value, as one value.
 */
package my.alrilix.app

data class AdPins(val items: List<AdPin>, val validS: Int)
