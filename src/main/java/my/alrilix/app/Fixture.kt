package my.alrilix.app

/**
 * A road fixture of some [type], identified by [id], placed at [at] on the route
 * shape at [shapeIndex].
 */
data class Fixture(val type: String, val id: Long, val at: LonLat, val shapeIndex: Int)
