/*
 * Bundles a position with an optional name and a shape index.
 */
package my.alrilix.app

/**
 * As a data class, equality compares name, position and index together.
 */
data class RoutePoint(val name: String?, val at: LonLat, val shapeIndex: Int)
