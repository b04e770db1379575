package my.alrilix.app

/**
 * "What's ahead": finds the nearest hazard ahead of the car
 * within [AHEAD_M] and gives a spoken warning for it at most
 * once per [REWARN_MS]. Works from position and heading only,
 * without a route.
 */
class AheadWatch {
    private val warnedAt = mutableMapOf<String, Long>()

    /**
     * @param heading driving course in degrees, or null when unknown
     */
    fun check(
        here: LonLat,
        heading: Double?,
        speedMs: Double,
        hazards: List<Hazard>,
        lang: String,
        now: Long = System.currentTimeMillis(),
    ): AheadUpdate {
        // Below 3 m/s (10.8 km/h), or without a heading, nothing is reported.
        if (heading == null || speedMs < MOVING_MS) {
            return AheadUpdate(null, 0.0, null)
        }
        val ahead = hazards
            .mapNotNull { hazard ->
                val d = distanceM(here, hazard.at)
                if (d < MIN_M || d > AHEAD_M) return@mapNotNull null
                val off = angleDiff(bearingDeg(here, hazard.at), heading)
                // Close hazards get a wider cone: nearby, a small
                // sideways offset is a large angle.
                val maxOff = if (d < 150) 40.0 else 25.0
                // A hazard 100 m away may sit up to 40° off the heading; one 300 m away only 25°.
                if (off > maxOff) return@mapNotNull null
                // Hazards tied to one travel direction are skipped
                // when that direction is far from our heading.
                val fixed = hazard.travelBearing
                if (fixed != null && angleDiff(fixed.toDouble(), heading) > 60) {
                    return@mapNotNull null
                }
                hazard to d
            }
            .minByOrNull { it.second }
            ?: return AheadUpdate(null, 0.0, null)

        // The nearest remaining hazard wins; farther ones are not reported this call.
        val (hazard, dist) = ahead
        val last = warnedAt[hazard.key]
        // Warnings are per hazard.key, so another hazard is announced even within ten minutes of
        // this one.
        val say = if (last == null || now - last > REWARN_MS) {
            warnedAt[hazard.key] = now
            if (hazard.category == "camera") {
                Speech.camera(dist, hazard.maxspeed, lang)
            } else {
                Speech.event(hazard.category, dist, lang)
            }
        } else {
            null
        }
        return AheadUpdate(hazard, dist, say)
    }

    companion object {
        const val AHEAD_M = 500.0
        const val MIN_M = 20.0
        const val MOVING_MS = 3.0
        const val REWARN_MS = 10 * 60_000L

        fun angleDiff(a: Double, b: Double): Double {
            // Result lies in 0..180 for bearings in 0..360. Example: a=350, b=10 gives (880 % 360)
            // - 180 = -20, so 20.
            val d = ((a - b + 540) % 360) - 180
            return kotlin.math.abs(d)
        }
    }
}
