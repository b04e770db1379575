package my.alrilix.app

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Estimates speed and distance between GPS fixes from the linear accelerometer.
 *
 * Each GPS fix sets the speed. Between fixes the acceleration is averaged, and
 * the change in GPS speed from one fix to the next is fitted against that
 * average by decayed ridge least squares, giving the direction of travel in
 * the phone frame ([forward]). Once known, the acceleration along it is
 * integrated to keep the speed moving while no fix arrives.
 */
class DeadReckoner {

    /** Learned direction of travel in the phone frame (ax, ay), or null. */
    var forward: Pair<Double, Double>? = null
        private set

    /** Current speed in m/s: the last GPS fix, carried on by the sensor integral. */
    var speedMs = 0.0
        private set

    var travelledM = 0.0
        private set

    /** True while the shake average over the last STILL_S stays below STILL_SHAKE. */
    var still = false
        private set
    private var speedBeforeStill = 0.0

    private var sumAx = 0.0
    private var sumAy = 0.0
    private var sumN = 0
    private var lastFixNanos = 0L
    private var lastFixSpeed = Double.NaN
    private var lastSensorNanos = 0L

    /**
     * 2×2 normal equations for dv ≈ (ax, ay)·forward: [sxx sxy],[sxy syy],
     * right side [bx by]. Exponentially decayed by LEARN_KEEP on every learning step.
     */
    private var sxx = 0.0
    private var sxy = 0.0
    private var syy = 0.0
    private var bx = 0.0
    private var by = 0.0
    /** Decayed Σ dv²; below LEARN_MIN_DV2 there is too little speed change to fit. */
    private var sdv2 = 0.0

    /** Recent (time, magnitude) samples over the last STILL_S, for the standing detector. */
    private val shake = ArrayDeque<Pair<Long, Double>>()

    fun onFix(speedMs: Double, nanos: Long, learn: Boolean = true) {
        // Learning needs a previous learning fix and at least one sensor sample since it. A fix
        // with learn = false leaves lastFixSpeed NaN, which blocks this.
        if (learn && lastFixNanos != 0L && sumN > 0 && !lastFixSpeed.isNaN()) {
            val dt = (nanos - lastFixNanos) / 1e9
            // dv is an acceleration in m/s². For example, going from 10 to 12 m/s over 1 s gives
            // 2.
            val dv = (speedMs - lastFixSpeed) / dt
            // Learn only from fixes 0.5..3 s apart, while moving, with a plausible acceleration.
            if (dt in 0.5..3.0 && speedMs > LEARN_MIN_MS && lastFixSpeed > LEARN_MIN_MS && abs(dv) < LEARN_MAX_DV) {
                learn(sumAx / sumN, sumAy / sumN, dv)
            }
        }
        sumAx = 0.0; sumAy = 0.0; sumN = 0
        lastFixNanos = nanos
        lastFixSpeed = if (learn) speedMs else Double.NaN
        this.speedMs = speedMs
        speedBeforeStill = speedMs
        // Counts only the distance since the latest fix.
        travelledM = 0.0
    }

    fun onSensor(ax: Double, ay: Double, magnitude: Double, nanos: Long) {
        // The first sample adds nothing. Gaps are clamped to 0..0.2 s, so a sensor pause or
        // out-of-order time cannot make a large jump.
        val dt = if (lastSensorNanos == 0L) 0.0 else ((nanos - lastSensorNanos) / 1e9).coerceIn(0.0, 0.2)
        lastSensorNanos = nanos

        sumAx += ax; sumAy += ay; sumN++

        shake.addLast(nanos to magnitude)
        while (shake.isNotEmpty() && (nanos - shake.first().first) / 1e9 > STILL_S) shake.removeFirst()
        val span = if (shake.size > 1) (nanos - shake.first().first) / 1e9 else 0.0
        val wasStill = still
        // The window must cover at least 1.8 s, so a few early quiet samples do not count as
        // standing.
        still = span >= STILL_S * 0.9 && shake.sumOf { it.second } / shake.size < STILL_SHAKE
        if (still && !wasStill) speedBeforeStill = speedMs

        // Standing means zero. Leaving a standstill restarts from zero when the
        // direction is known, else resumes the speed from before; otherwise integrate.
        speedMs = when {
            still -> 0.0
            // This is the first sample after leaving a standstill.
            wasStill -> if (forward == null) speedBeforeStill else 0.0
            forward == null -> speedMs
            else -> speedMs + (forward!!.first * ax + forward!!.second * ay) * dt
        }.coerceIn(0.0, MAX_MS)
        travelledM += speedMs * dt
    }

    private fun learn(ax: Double, ay: Double, dv: Double) {
        // A keep of 0.98 weights roughly the last 50 learning steps (1 / (1 − 0.98)).
        sxx = sxx * LEARN_KEEP + ax * ax
        sxy = sxy * LEARN_KEEP + ax * ay
        syy = syy * LEARN_KEEP + ay * ay
        bx = bx * LEARN_KEEP + ax * dv
        by = by * LEARN_KEEP + ay * dv
        sdv2 = sdv2 * LEARN_KEEP + dv * dv

        // Not enough speed change yet to tell a direction.
        if (sdv2 < LEARN_MIN_DV2) { forward = null; return }

        // Ridge regularisation keeps the solve stable when the features are small.
        val tr = sxx + syy
        // The sums satisfy sxy² ≤ sxx·syy, so with a positive ridge det stays above zero, even
        // when every sum is zero.
        val ridge = tr * LEARN_RIDGE + 1e-3
        val rxx = sxx + ridge
        val ryy = syy + ridge
        val det = rxx * ryy - sxy * sxy
        // 2×2 solve by Cramer's rule.
        val px = (ryy * bx - sxy * by) / det
        val py = (rxx * by - sxy * bx) / det
        val norm = sqrt(px * px + py * py)
        // Far from unit norm means genuine scatter — refuse rather than guess.
        forward = if (norm in 0.5..1.6) (px to py) else null
    }

    companion object {
        const val MAX_MS = 70.0          // 252 km/h

        const val STILL_S = 2.0
        const val STILL_SHAKE = 0.12
        const val LEARN_KEEP = 0.98
        const val LEARN_MIN_DV2 = 2.0
        const val LEARN_MAX_DV = 4.0
        const val LEARN_MIN_MS = 3.0
        const val LEARN_RIDGE = 0.05
    }
}
