package my.alrilix.app

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Drops the fixes taken before the trip left the spot where it began.
 *
 * Nothing is kept until a fix is EDGE_M in a straight line from the first one. After that,
 * each fix is held until the path driven has gone more than EDGE_M beyond it.
 */
class TripTrimmer {

    /** A GPS fix. */
    class Point(
        val lon: Double,
        val lat: Double,
        val time: Long,
        val acc: Float,
        /** Reported speed, or null when none was given. */
        val speed: Float?,
    )

    private var driven = 0.0
    private var last: Pair<Double, Double>? = null
    private var start: Pair<Double, Double>? = null
    private var leftStart = false
    /** Fixes not yet returned, each tagged with the distance driven when it arrived. */
    private val held = ArrayDeque<Pair<Point, Double>>()

    /**
     * Consider one fix. Returns the fixes now more than EDGE_M of driving behind the latest
     * one. Empty while still within EDGE_M of the start.
     */
    fun add(
        lon: Double,
        lat: Double,
        time: Long = System.currentTimeMillis(),
        acc: Float = 10f,
        speed: Float? = null,
    ): List<Point> {
        val prev = last
        // Path length counts every hop, including those made before leaving the start.
        if (prev != null) driven += metres(prev, lon to lat)
        last = lon to lat
        // The first fix ever seen is the anchor for leaving the start.
        if (start == null) start = lon to lat

        if (!leftStart) {
            // Still near the start — keep nothing.
            if (metres(start!!, lon to lat) < EDGE_M) return emptyList()
            // Never reset, so coming back near the start does not stop fixes being kept. The fix
            // that first crosses the edge is the first one held.
            leftStart = true
        }

        held.addLast(Point(lon, lat, time, acc, speed) to driven)

        // Release the fixes more than EDGE_M of driving behind.
        val out = ArrayList<Point>()
        // Strictly more than EDGE_M: a fix tagged at 1,000 m is released only once driven passes
        // 1,300 m. Fixes still held here are not returned.
        while (held.isNotEmpty() && driven - held.first().second > EDGE_M) {
            out.add(held.removeFirst().first)
        }
        return out
    }

    companion object {
        /** Metres used both to leave the start and to hold fixes back. */
        const val EDGE_M = 300.0

        /** Metres between two [lon, lat] points. Local-plane, approximate for short spans. */
        fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            // Longitude degrees shrink with latitude, taken at a: at 60° one degree is about
            // 55,660 m.
            val kx = 111_320.0 * cos(Math.toRadians(a.second))
            val ky = 110_540.0
            return hypot((b.first - a.first) * kx, (b.second - a.second) * ky)
        }
    }
}
