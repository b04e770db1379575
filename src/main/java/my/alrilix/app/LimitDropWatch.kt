package my.alrilix.app

/*
 * Watches for posted-limit drops of 10 km/h or more where one limit stretch
 * ends exactly where the next begins. The next drop ahead is reported once
 * it is within WARN_M; the spoken warning is given only the first time.
 */
class LimitDropWatch(line: RouteLine, limits: List<SpeedLimit>) {
    /**
     * Only drops where one stretch ends exactly where the next begins are kept; a gap or overlap
     * between stretches skips that pair.
     */
    private val drops = limits.zipWithNext()
        .filter { (a, b) -> a.to == b.from && a.kmh - b.kmh >= 10 }
        .map { (_, b) -> b.kmh to line.alongAt(b.from) }
    private val warned = mutableSetOf<Double>()

    fun update(doneM: Double, lang: String): LimitDrop? {
        // Takes the first drop in list order still strictly ahead, so a drop exactly at doneM
        // counts as passed.
        val (kmh, at) = drops.firstOrNull { it.second > doneM } ?: return null
        val d = at - doneM
        if (d > WARN_M) return null
        // Keyed by the drop's along-route position, so each drop is spoken once and reported
        // silently afterwards.
        return LimitDrop(kmh, d, if (warned.add(at)) Speech.limitDrop(kmh, d, lang) else null)
    }

    companion object {
        const val WARN_M = 500.0
    }
}
