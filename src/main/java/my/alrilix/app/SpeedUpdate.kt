package my.alrilix.app

// Result of one speed reading: rounded speed, the limit, and how to warn about it.
data class SpeedUpdate(
    val kmh: Int,
    val limit: Int?,
    val over: Boolean,
    val chime: Boolean,       // rings once per speeding window
)
