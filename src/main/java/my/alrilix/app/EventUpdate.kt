package my.alrilix.app

/**
 * One pass of the event scanner: what to show, how far it is, what to say,
 * and what to ask about.
 */
data class EventUpdate(
    val ahead: RoadEvent?,   // what the card shows
    val distanceM: Double,   // its distance
    val say: String?,        // what the voice says now
    val ask: RoadEvent?,     // an event to ask the user about
)
