/*
 * Immutable coordinate pair, longitude first then latitude, compared by value.
 */
package my.alrilix.app

data class LonLat(val lon: Double, val lat: Double)
