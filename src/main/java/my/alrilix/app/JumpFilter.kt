package my.alrilix.app

/** Filter for GPS jumps. A fix is kept when it is reachable from the last
 * kept fix. An unreachable fix joins a pending cluster whose latest fix it
 * is reachable from, or starts a new one; a cluster is believed once it
 * holds at least three fixes and more than one plus the number of fixes
 * kept since the cluster began.
 *
 * Reachability: the distance between two fixes may not exceed 70 m/s over
 * the elapsed time (at least one second), plus the accuracy radius of both
 * and 30 metres of slack.
 *
 * Pending fixes and kept stamps older than ten seconds no longer count.
 */
class JumpFilter {
    private var last: LonLat? = null
    private var lastNanos = 0L
    private var lastAccuracy = 0.0

    /** Pending jump clusters; each is an ordered run of unreachable fixes,
     * each reachable from the one before it. [kept] holds the stamps of the
     * fixes kept during the last ten seconds.
     */
    private val pending = mutableListOf<MutableList<Triple<LonLat, Long, Double>>>()
    private val kept = mutableListOf<Long>()

    /** True for a reading to keep, false for a suspicious jump that must not
     * stand.
     */
    fun accept(at: LonLat, nanos: Long, accuracyM: Double): Boolean {
        val prev = last
        // The first fix after construction or reset is always kept.
        if (prev == null || reachable(prev, lastNanos, lastAccuracy, at, nanos, accuracyM)) {
            keep(at, nanos, accuracyM)
            return true
        }
        // Impossible jump. Belongs to a pending cluster it is reachable from.
        pending.forEach { it.removeAll { (_, t, _) -> (nanos - t) / 1e9 > JUMP_WINDOW_S  } }
        pending.removeAll { it.isEmpty() }

        // The first cluster whose latest fix can reach this one wins. Otherwise a new cluster is
        // started.
        val cluster = pending.firstOrNull { c ->
            val (p, t, a) = c.last()
            reachable(p, t, a, at, nanos, accuracyM)
        } ?: mutableListOf<Triple<LonLat, Long, Double>>().also { pending.add(it) }
        cluster.add(Triple(at, nanos, accuracyM))
        // Believe the cluster once it outnumbers the fixes kept since it began.
        val before = kept.count { it >= cluster.first().second }
        // A cluster of 3 with one kept fix since it began is believed (3 > 2). With two kept
        // fixes, it needs 4.
        if (cluster.size >= JUMP_CONFIRM && cluster.size > before + 1) {
            keep(at, nanos, accuracyM)
            return true
        }
        return false
    }

    fun reset() {
        last = null
        pending.clear()
        kept.clear()
    }

    /** Keeps a fix as the new reference point. */
    private fun keep(at: LonLat, nanos: Long, accuracyM: Double) {
        last?.let {
            // True only when a cluster is being believed.
            if (!reachable(it, lastNanos, lastAccuracy, at, nanos, accuracyM)) {
                // A jump was accepted: earlier stamps and clusters no longer count.
                kept.clear()
                pending.clear()
            }
        }
        last = at
        lastNanos = nanos
        lastAccuracy = accuracyM
        // Remember the stamps of the last ten seconds.
        kept.add(nanos)
        kept.removeAll { (nanos - it) / 1e9 > JUMP_WINDOW_S }
    }

    /** Will a fix be reachable in the elapsed interval + inaccuracies? */
    private fun reachable(
        a: LonLat, aNanos: Long, aAccuracy: Double,
        b: LonLat, bNanos: Long, bAccuracy: Double
    ): Boolean {
        // The gap is floored at one second. For fixes 0.5 s apart with accuracies of 10 and 5 m,
        // the limit is 70 + 10 + 5 + 30 = 115 m.
        val dt = ((bNanos - aNanos) / 1e9).coerceAtLeast(1.0)
        return distanceM(a, b) <= JUMP_MS * dt + aAccuracy + bAccuracy + JUMP_SLACK_M
    }

}
