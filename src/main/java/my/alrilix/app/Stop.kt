/*
 * A named stop paired with its LonLat position.
 */
package my.alrilix.app

data class Stop(val name: String, val at: LonLat)
