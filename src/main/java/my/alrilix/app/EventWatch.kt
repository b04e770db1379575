package my.alrilix.app

/**
 * Tracks road events placed along the route line: warns once about the next one
 * ahead, and picks out the one just passed so the driver can be asked about it.
 */
class EventWatch(
    private val line: RouteLine,
    events: List<RoadEvent>,
) {
    /**
     * Sorted along the line, so the first match below is the nearest ahead and the last the
     * nearest behind.
     */
    private val placed: List<Pair<RoadEvent, Double>> =
        events.map { it to line.alongOf(it.at) }.sortedBy { it.second }

    // Events already announced, so each is spoken only once.
    private val warned = HashSet<Long>()

    // Events already asked about, so each is asked only once.
    private val asked = HashSet<Long>()

    /**
     * Compute the update.
     * @param doneM How far the driver has come along the line, in metres.
     * @param lang The current drive language.
     * @return An [EventUpdate] containing the event ahead (if any), its distance, the text to speak (if any)
     * and the event just passed (if any).
     */
    fun update(doneM: Double, lang: String): EventUpdate {
        // The nearest event behind, between ASK_FROM_M and ASK_UNTIL_M back, not yet asked about.
        val justPassed = placed.lastOrNull { (event, at) ->
            doneM - at in ASK_FROM_M..ASK_UNTIL_M && event.id !in asked
        }?.first
        // Marked even when nothing lies ahead, so each event is returned here only once.
        justPassed?.let { asked.add(it.id) }

        // An event up to ASK_FROM_M behind still counts as ahead: done 1000 m, event at 980 m
        // gives toGo clamped to 0.
        val ahead = placed.firstOrNull { it.second - doneM > -ASK_FROM_M }
            ?.takeIf { it.second - doneM <= WARN_M }
            ?: // Nothing ahead within warning distance.
            return EventUpdate(null, 0.0, null, justPassed)
        val (event, at) = ahead
        val toGo = (at - doneM).coerceAtLeast(0.0)
        // Spoken only on the first update that sees it; later updates return the event with null
        // text.
        val spoken = if (warned.add(event.id)) Speech.event(event.category, toGo, lang) else null
        return EventUpdate(event, toGo, spoken, justPassed)
    }

    companion object {
        /** How far ahead an event is announced. */
        const val WARN_M = 500.0

        /** How far behind the event must have fallen before the driver is asked. */
        const val ASK_FROM_M = 30.0

        /** How far behind the event may be while the driver is still asked. */
        const val ASK_UNTIL_M = 400.0
    }
}
