package my.alrilix.app

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The full geometry of a planned route, indexed for navigation maths: the polyline, its measured
 * length, and the maneuver list.
 *
 * A position snaps to a point on this line (its projection onto the nearest segment), and progress
 * is measured along the line in metres. Everything it offers is a projection onto it or arithmetic
 * on its measured lengths.
 */
class RouteLine(val points: List<LonLat>, val maneuvers: List<Maneuver>) {

    /**
     * Cumulative metres from the first point: along[i] is the measured length up to point i, so
     * along[0] is 0 and the last entry equals lengthM. Example: legs of 50 m and 30 m give 0, 50,
     * 80.
     */
    private val along = DoubleArray(points.size).also { growing ->
        for (i in 1 until points.size) {
            growing[i] = growing[i - 1] + distanceM(points[i - 1], points[i])
        }
    }

    /** [along] is non-decreasing, so finding the first point at or past [m] metres is a binary search. */
    private fun firstPast(m: Double): Int {
        // When m lies past the end, the search settles on the last point; with no points it
        // returns 0.
        var lo = 0
        var hi = points.lastIndex
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (along[mid] < m) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Route progress along the line, in metres, at point [i]. */
    fun alongAt(i: Int): Double = along[i.coerceIn(0, points.lastIndex.coerceAtLeast(0))]

    /** The maneuver after [next], when it comes within [THEN_M] behind it — the "then" of a verbal cue. */
    fun thenAfter(next: Int): Maneuver? {
        val current = maneuvers.getOrNull(next) ?: return null
        val following = maneuvers.getOrNull(next + 1) ?: return null
        // The gap is measured along the line, not in a straight line between the two maneuvers.
        val gap = alongAt(following.shapeIndex) - alongAt(current.shapeIndex)
        return following.takeIf { gap <= THEN_M }
    }

    /**
     * Where [at] is on this line: how far along it, and what there is left to go.
     *
     * **Bounded to the window around the last fix.** A route can fold over itself, so a position
     * can be near a stretch of the line further on as well as near the piece the user is actually
     * on. The search therefore runs from a few segments behind the last match to [AHEAD_M] ahead
     * of it.
     *
     * Falls back to a whole-line search only when the best match in the window is more than
     * [LOST_M] off. An [estimate] does not advance the furthest progress reached.
     */
    fun locate(at: LonLat, estimate: Boolean = false): Progress {
        val last = points.size - 2
        val fallback = maneuvers.lastIndex.coerceAtLeast(0)
        // With fewer than two points there is no segment to project onto, so progress is all zero.
        if (last < 0) return Progress(at, 0, 0.0, fallback, 0.0, 0.0, 0L, 0.0)

        // The window runs from BEHIND segments back to the first point AHEAD_M metres on, capped
        // at the last segment.
        var hit = nearest(
            at,
            from = (segment - BEHIND).coerceAtLeast(0),
            to = firstPast(along[segment] + AHEAD_M).coerceAtMost(last),
        )
        if (hit.second > LOST_M) hit = nearest(at, 0, last)

        val (index, distanceM, fraction) = hit
        segment = index
        val a = points[index]
        val b = points[index + 1]
        val snapped = LonLat(a.lon + (b.lon - a.lon) * fraction, a.lat + (b.lat - a.lat) * fraction)
        val done = along[index] + (along[index + 1] - along[index]) * fraction
        // Only climb while actually on the line: far off it, the nearest stretch is not
        // necessarily where the user has come from.
        if (distanceM < LOST_M && !estimate) furthest = maxOf(furthest, done)

        // The 1 m margin counts a maneuver as passed once progress is within a metre of it.
        // Example: a maneuver at 500 m with done at 499.5 m moves on to the next one.
        val upcoming = maneuvers.indexOfFirst { along[it.shapeIndex.coerceIn(0, points.lastIndex)] > 1.0 + done }
            .takeIf { it >= 0 } ?: maneuvers.lastIndex

        val maneuverAlong = along[maneuvers[upcoming].shapeIndex.coerceIn(0, points.lastIndex)]
        val toManeuver = (maneuverAlong - done).coerceAtLeast(0.0)

        // Time to the maneuver, by interpolating across the leg that contains it. ETA also carries
        // every later leg in full.
        val inLeg = (upcoming - 1).coerceAtLeast(0)
        val legStart = along[maneuvers[inLeg].shapeIndex.coerceIn(0, points.lastIndex)]
        val legEnd = along[maneuvers[upcoming].shapeIndex.coerceIn(0, points.lastIndex)]
        val legM = legEnd - legStart
        // This is the fraction of the leg still ahead. Example: for a leg from 200 m to 600 m with
        // done at 300 m, it is 0.75, so a 40 s leg leaves 30 s.
        val intoLeg = if (legM > 0) ((legStart + legM - done) / legM).coerceIn(0.0, 1.0) else 0.0
        val toManeuverS = maneuvers[inLeg].timeS * intoLeg
        val afterS = maneuvers.drop(upcoming).sumOf { it.timeS }
        val afterM = (lengthM - done).coerceAtLeast(0.0)

        // offRouteM is the distance off the line; backM is how far progress sits behind the
        // furthest point reached.
        return Progress(
            snapped = snapped,
            segment = index,
            offRouteM = distanceM,
            next = upcoming,
            toNextM = toManeuver,
            remainingM = afterM,
            remainingS = (toManeuverS + afterS).roundToInt().toLong(),
            bearing = bearingDeg(a, b),
            backM = (this.furthest - done).coerceAtLeast(0.0),
        )
    }

    /** Total measured length of the line — the sum of its leg distances, so it agrees with everything else that is measured here. */
    val lengthM: Double get() = along.lastOrNull() ?: 0.0

    /** The point [m] metres along the line. */
    fun pointAt(m: Double): LonLat {
        if (points.size < 2) return points.first()
        // Keeping i at 1 or more guarantees a previous point; clamping t pins positions before the
        // start or past the end to the end points.
        val i = firstPast(m).coerceAtLeast(1)
        val span = along[i] - along[i - 1]
        val t = if (span > 0) ((m - along[i - 1]) / span).coerceIn(0.0, 1.0) else 0.0
        val a = points[i - 1]
        val b = points[i]
        return LonLat(a.lon + (b.lon - a.lon) * t, a.lat + (b.lat - a.lat) * t)
    }

    /** The bearing across a manoeuvre at [m] metres: measured from 8 metres short of it to 12 metres past it. */
    fun bearingAt(m: Double): Double {
        // Near either end pointAt clamps, so the span covered gets shorter.
        val from = pointAt(m - SPAN_BEFORE_TURN)
        val to = pointAt(m + SPAN_AFTER_TURN)
        return bearingDeg(from, to)
    }

    /** The way ahead — bearing from the point [doneM] along the route to the point [aheadM] further along. */
    fun bearingAhead(doneM: Double, aheadM: Double = 60.0): Double = bearingDeg(pointAt(doneM), pointAt(doneM + aheadM))

    /** Progress along the line, in metres, of its point nearest [at]. */
    fun alongOf(at: LonLat): Double =
        if (points.size < 2) 0.0 else alongOf(at, segment = -1, whole = true)

    /**
     * Progress along the line, in metres, of its point nearest [at]. Unless [whole] is set, only
     * looks within one segment either side of [segment], because the line can fold over itself.
     */
    fun alongOf(at: LonLat, segment: Int, whole: Boolean = false): Double {
        if (points.size < 2) return 0.0
        val last = points.size - 2
        val (index, _, t) = if (whole) {
            nearest(at, 0, last)
        } else {
            nearest(
                at,
                (segment - 1).coerceIn(0, last),
                (segment + 1).coerceIn(0, last),
            )
        }
        return along[index] + (along[index + 1] - along[index]) * t
    }

    /** Index, distance and segment-fraction of the point on the line nearest [position], looking only at segments [from]..[to]. */
    private fun nearest(position: LonLat, from: Int, to: Int): Triple<Int, Double, Double> {
        // This is a flat projection around position: degrees become metres, and a degree of
        // longitude shrinks with the cosine of latitude.
        val kx = 111_320 * cos(Math.toRadians(position.lat))
        val ky = 110_540.0
        // Starting from MAX_VALUE lets the first segment always win; if from exceeds to, this
        // value is returned unchanged.
        var best = Triple(from, Double.MAX_VALUE, 0.0)
        for (i in from..to) {
            val ax = (points[i].lon - position.lon) * kx
            val ay = (points[i].lat - position.lat) * ky
            val bx = (points[i + 1].lon - position.lon) * kx
            val by = (points[i + 1].lat - position.lat) * ky
            val dx = bx - ax
            val dy = by - ay
            val len2 = dx * dx + dy * dy
            // t is the foot of the perpendicular, clamped to the segment; a zero-length segment
            // resolves to its start.
            val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val d = hypot(ax + dx * t, ay + dy * t)
            // The strict comparison keeps the earlier segment on a tie.
            if (d < best.second) best = Triple(i, d, t)
        }
        return best
    }

    /** Furthest progress, in metres, reached while on the line. */
    private var furthest = 0.0
    /**
     * This is the last matched segment, which sets where the next locate looks; it updates even
     * for an estimate.
     */
    private var segment = 0

    companion object {
        /** Distance off the line beyond which the windowed search gives way to a whole-line one. */
        const val LOST_M = 120.0

        /** How far ahead a position is worth searching, measured along the line. */
        const val AHEAD_M = 600.0

        /** How close the following maneuver must be for [thenAfter] to return it. */
        const val THEN_M = 400.0

        /** Segments behind the last match that the next search starts from. */
        private const val BEHIND = 5

        /** The span the bearing shown at a manoeuvre covers, either side of it. */
        private val SPAN_BEFORE_TURN = 8.0
        private val SPAN_AFTER_TURN = 12.0
    }
}
