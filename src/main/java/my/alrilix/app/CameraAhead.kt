package my.alrilix.app

/** A camera ahead, its distance in metres, and whether the speed is over its limit. */
data class CameraAhead(val camera: Camera, val distanceM: Double, val overLimit: Boolean)
