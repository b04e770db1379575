package my.alrilix.app

/**
 * Decides when to speak, once per maneuver per distance band.
 *
 * [reset] clears what has been said. [level] comes in with each
 * check rather than at construction, so a settings change applies
 * to the very next instruction.
 */
class Announcer {
    /**
     * Maneuver indices repeat across routes, so stale entries suppress a new route's speech until
     * reset.
     */
    private val said = mutableSetOf<Pair<Int, Int>>() // (maneuverIndex, bandIndex)

    fun reset() = said.clear()

    fun check(p: Progress, line: RouteLine, speedMs: Double, lang: String, level: VoiceLevel = VoiceLevel.NORMAL): String? {
        // ALERTS and OFF never speak maneuvers.
        if (level == VoiceLevel.ALERTS || level == VoiceLevel.OFF) return null
        val m = line.maneuvers.getOrNull(p.next) ?: return null
        // Bands grow with speed to keep a roughly constant lead time,
        // with fixed floors at low speed.
        val soon = maxOf(500.0, 35.0 * speedMs)        // distant heads-up
        // At 25 m/s (90 km/h) the bands are 875 m, 300 m and 75 m.
        val near = maxOf(150.0, 12.0 * speedMs)        // ~12 s ahead: exit sign / lane call
        val now = maxOf(25.0, speedMs * 3.0)           // at the turn
        val toNext = p.toNextM
        val band = when {
            toNext <= now -> 2
            toNext <= near -> 1
            toNext <= soon -> 0
            else -> return null
        }
        // A band is skipped once it or the next closer band was said. All bands up to this one are
        // marked before the suppressions below, so a suppressed band is never spoken later.
        if ((p.next to band) in said || (band < 2 && (p.next to band + 1) in said)) return null
        (0..band).forEach { said.add(p.next to it) }
        // No distant heads-up for arrival, nor at all at LESS.
        if (band == 0 && (m.isArrival || level == VoiceLevel.LESS)) return null
        // Maneuvers with a stop are only announced in the closest band.
        if (band < 2 && m.stop != null) return null
        return when (band) {
            2 -> m.says
            1 -> {
                // Lane advice is added in the middle band only.
                val lane = m.lanes?.let { Speech.lanes(it, lang) }.orEmpty()
                Speech.ahead(m.says, p.toNextM, lang) + lane
            }
            else -> Speech.ahead(m.says, p.toNextM, lang)
        }
    }
}
