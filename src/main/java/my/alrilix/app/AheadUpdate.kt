package my.alrilix.app

/** What lies on the road ahead right now. */
data class AheadUpdate(
    /** Nearest qualifying hazard, or null when none is ahead. */
    val ahead: Hazard?,
    /** Meters to [ahead]; 0 when there is none. */
    val distanceM: Double,
    /** Warning sentence to speak now, or null when there is nothing new to say. */
    val say: String?,
)
