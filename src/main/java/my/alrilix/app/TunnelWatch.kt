package my.alrilix.app

/**
 * Announces the first maneuver past a tunnel while approaching the tunnel.
 */
class TunnelWatch(private val line: RouteLine, private val tunnelsM: List<ClosedFloatingPointRange<Double>>) {

    private val told = mutableSetOf<Int>()

    /**
     * Given how far along the leg has been driven, should anything be said?
     * Returns the spoken text at most once per tunnel.
     */
    fun update(doneM: Double, lang: String): String? {
        // From 100 m before to 300 m past a tunnel's start.
        val tunnel = tunnelsM.indexOfFirst {
            doneM in (it.start - TUNNEL_TELL_BEFORE_M)..(it.start + TUNNEL_TELL_AFTER_M)
        }
        // A tunnel is marked once its window is entered, even if nothing ends up being said, so it
        // is never checked again.
        if (tunnel < 0 || !told.add(tunnel)) return null
        val exit = tunnelsM[tunnel].endInclusive
        val m = line.maneuvers.firstOrNull {
            // Only maneuvers at or past the tunnel's end count.
            !it.isArrival && line.alongAt(it.shapeIndex) >= exit
        } ?: return null

        // Only said when the maneuver is more than 600 m ahead.
        val d = line.alongAt(m.shapeIndex) - doneM
        return if (d > TUNNEL_TELL_MIN_M) Speech.tunnel(m.says, d, lang) else null
    }
}
