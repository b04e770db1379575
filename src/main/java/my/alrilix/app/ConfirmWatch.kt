package my.alrilix.app

/**
 * Given a fix's along-route position, picks a fixture that was passed
 * between [ASK_FROM_M] and [ASK_UNTIL_M] metres ago, so it can be asked
 * about. Each place is asked about once. Pure and Android-free.
 */
class ConfirmWatch(
    line: RouteLine,
    items: List<Fixture>,
) {
    private val placed = items.map { Pair(it, line.alongOf(it.at, it.shapeIndex)) }
    private val asked = mutableSetOf<Pair<String, Long>>()

    /** The fix's position; returns a fixture to ask about, or null. */
    fun update(doneM: Double): Fixture? {
        // Returns the last match in list order, not the nearest; other matches wait for later
        // calls. Example: doneM 1000, alongM 850 is 150 behind, inside the inclusive window.
        val hit = placed.lastOrNull { (fixture, alongM) ->
            val behind = doneM - alongM
            behind in ASK_FROM_M..ASK_UNTIL_M &&
                (fixture.type to fixture.id) !in asked
        } ?: return null
        // Keyed by type and id, so duplicate fixtures are asked once.
        asked += hit.first.type to hit.first.id
        return hit.first
    }

    companion object {
        /** Distance window behind a fixture, in metres, in which to ask about it. */
        const val ASK_FROM_M = 30.0
        const val ASK_UNTIL_M = 300.0
    }
}
