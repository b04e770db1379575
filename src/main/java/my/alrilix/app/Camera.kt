package my.alrilix.app

/** A camera of some [kind] at [at]; [maxspeed] is null when no limit is known. */
data class Camera(val kind: String, val maxspeed: Int?, val shapeIndex: Int, val at: LonLat)
