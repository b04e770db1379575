package my.alrilix.app

import kotlin.math.roundToInt

class SpeedWatch {
    private var overSince = 0L
    private var chimed = false

    // Flag "over" once the speed has stayed above limit + tolerance for HOLD_MS, and chime
    // once per such stretch. No limit known → no warning.
    fun update(speedMs: Double, limit: Int?, now: Long): SpeedUpdate {
        val kmh = (speedMs * 3.6).roundToInt()
        if (limit == null || kmh <= limit) {
            overSince = 0; chimed = false
            return SpeedUpdate(kmh, limit, false, false)
        }
        // Within the tolerance band the hold timer and chime flag are kept, so dipping to 61–65
        // km/h under a 60 limit doesn't restart the hold.
        if (kmh <= limit + TOLERANCE_KMH) return SpeedUpdate(kmh, limit, false, false)
        if (overSince == 0L) overSince = now
        val over = now - overSince >= HOLD_MS
        val chime = over && !chimed
        if (chime) chimed = true
        return SpeedUpdate(kmh, limit, over, chime)
    }

    companion object {
        const val TOLERANCE_KMH = 5
        const val HOLD_MS = 2_000L
    }
}
