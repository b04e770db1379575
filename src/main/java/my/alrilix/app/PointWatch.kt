package my.alrilix.app

import java.util.Calendar

/**
 * Announces map points along a route as the rider reaches them.
 *
 * Each point is announced once, when it comes within [warnM] ahead.
 *
 * Pure of Android so it runs on the JVM: [say] says what to say; speaking it is the caller's business.
 */
class PointWatch(
    line: RouteLine,
    points: List<RoutePoint>,
    private val warnM: Double,
    private val say: (metres: Double, lang: String) -> String,
    private val active: () -> Boolean = { true },
) {
    /** Ordered along the line, so only the next point is ever spoken. */
    private val placed: List<Pair<RoutePoint, Double>> = points
        .map { it to line.alongOf(it.at, it.shapeIndex) }
        .sortedBy { it.second }

    // Points are tracked by equality, so equal points are announced only once between them.
    private val warned = mutableSetOf<RoutePoint>()

    /** Distance to the next point still ahead, if it is within [maxM] and watching is active; else null. */
    fun aheadWithin(doneM: Double, maxM: Double): Double? =
        placed.firstOrNull { it.second > doneM }?.second?.minus(doneM)?.takeIf { it <= maxM && active() }

    /** What to say as the rider moves to [doneM] along the line, or null. */
    fun update(doneM: Double, lang: String): String? {
        // Only the first point strictly beyond doneM is checked; a point skipped between updates
        // without ever being within warnM is never announced.
        val ahead = placed.firstOrNull { it.second > doneM } ?: return null
        val (point, alongM) = ahead
        val gap = alongM - doneM
        // add() runs only once the gap is within warnM, e.g. warnM 300, gap 250: marked and spoken
        // this once.
        if (gap > warnM || !warned.add(point)) return null
        // A point reached while inactive still counts as warned.
        if (!active()) return null
        return say(gap, lang)
    }

    companion object {
        /** 06:30–18:30, Mon–Fri. */
        fun schoolHours(now: Calendar = Calendar.getInstance()): Boolean {
            val dow = now.get(Calendar.DAY_OF_WEEK)       // Sunday=1 … Saturday=7
            val min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            // 390 is 06:30 and 1110 is 18:30, both inclusive; 18:31 is outside.
            return dow in Calendar.MONDAY..Calendar.FRIDAY && min in 390..1110
        }
    }
}
