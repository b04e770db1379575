package my.alrilix.app

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyValue

/**
 * Night/day theming: the map style is recoloured at runtime. Layers that
 * carry a `metadata."makan:night"` object get their paint colours swapped
 * between the day values in `paint` and the night values in that object.
 */
object MapTheme {
    /** Auto = night when the sun is below 2° altitude or the light is dim. */
    const val AUTO = "auto"
    const val DAY = "day"
    const val NIGHT = "night"
    private const val DARK_BELOW_DEG = 2.0

    /** The mode decision in one place. Solar uses `at` when known, else a
     *  default centre. */
    fun isNight(choice: String, at: LonLat?, nowMillis: Long, dimLight: Boolean): Boolean =
        when (choice) {
            DAY -> false
            NIGHT -> true
            else -> dimLight ||
                sunAltitudeDeg(at?.lat ?: 3.14, at?.lon ?: 101.69, nowMillis) <
                DARK_BELOW_DEG
        }

    /** Solar elevation in degrees at (lat, lon) for a wall-clock instant,
     *  from a low-precision solar position model. */
    fun sunAltitudeDeg(lat: Double, lon: Double, millis: Long): Double {
        // Fractional days, negative before the epoch. Kotlin's % keeps the sign, so the reduced
        // angles below can be negative; that is harmless because only their sin, cos and atan2 are
        // used.
        val d = (millis - 946_728_000_000L) / 86_400_000.0  // days since J2000.0
        val L = 280.459 + 0.98564736 * d                   // mean longitude
        val g = Math.toRadians((357.529 + 0.98560028 * d) % 360.0)
        val lam = Math.toRadians(
            (L + 1.915 * sin(g) + 0.020 * sin(2 * g)) % 360.0,
        )
        val eps = Math.toRadians(23.439 - 0.00000036 * d)
        // Right ascension in degrees, from atan2, so in -180..180.
        val ra = Math.toDegrees(atan2(cos(eps) * sin(lam), cos(lam)))
        val dec = asin(sin(eps) * sin(lam))
        // Sidereal time in hours; ×15 below turns it into degrees, e.g. 6 h → 90°.
        val gmst = (18.697374558 + 24.06570982441908 * d) % 24.0  // Greenwich
        // Hour angle = local sidereal angle minus right ascension. It is not reduced because only
        // its cosine is used.
        val hour = Math.toRadians(gmst * 15.0 + lon - ra)
        val latR = Math.toRadians(lat)
        // sin(alt) = sin(lat)·sin(dec) + cos(lat)·cos(dec)·cos(H). With H = 0 and lat = dec this
        // gives 90°.
        return Math.toDegrees(asin(sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(hour)))
    }

    /** layer id → property → (day, night), for every night colour whose
     *  property has a string day value in the layer's `paint`. Empty when
     *  the style has none or can't be parsed. */
    fun colours(styleJson: String): Map<String, Map<String, Pair<Any, Any>>> {
        val out = mutableMapOf<String, Map<String, Pair<Any, Any>>>()
        val layers = runCatching { JSONObject(styleJson).getJSONArray("layers") }
            .getOrNull() ?: return out
        for (i in 0 until layers.length()) {
            val layer = layers.optJSONObject(i) ?: continue
            val night = layer.optJSONObject("metadata")?.optJSONObject("makan:night")
                ?: continue
            val paint = layer.optJSONObject("paint") ?: JSONObject()
            val props = mutableMapOf<String, Pair<Any, Any>>()
            for (name in night.keys()) {
                // Only plain string day colours are paired; expressions and other non-string
                // values are skipped.
                val day = paint.opt(name) as? String ?: continue
                // The continue sits inside the pair expression, so a non-string night value drops
                // the whole property, including its day value.
                props[name] = day to (night.opt(name) as? String ?: continue)
            }
            // A layer that yields colours must have a string id. getString throws otherwise, and
            // only the initial parse is wrapped in runCatching.
            if (props.isNotEmpty()) out[layer.getString("id")] = props
        }
        return out
    }

    fun apply(style: Style, colours: Map<String, Map<String, Pair<Any, Any>>>, night: Boolean) {
        for ((id, props) in colours) {
            // Layers missing from the live style are skipped. Each layer gets one setProperties
            // call with all of its colours.
            style.getLayer(id)?.setProperties(
                *props.map { (name, dn) -> PropertyValue(name, if (night) dn.second else dn.first) }
                    .toTypedArray(),
            )
        }
    }

    /** Auto-mode hysteresis on the ambient light stream: the dim state only
     *  flips after the new condition has held for 60 s. Transitions return
     *  true. */
    class LightGate {
        var dim = false
            private set
        private var since = 0L
        private var lastLux = -1f

        fun reset() { dim = false; since = 0L; lastLux = -1f }

        /**
         * Re-runs the last reading so the 60 s can elapse without a new sensor event. Returns
         * false before any reading, while lastLux is still -1.
         */
        fun tick(nowMillis: Long) = lastLux >= 0 && update(lastLux, nowMillis)

        fun update(lux: Float, nowMillis: Long): Boolean {
            lastLux = lux
            // Dim is entered below 15 lux and left only at 60 lux or more. Between those values
            // the current state is kept.
            val wantDim = if (dim) lux < LIGHT_LUX else lux < DARK_LUX
            if (wantDim == dim) {
                // Clearing the start time means the new condition must hold for the whole 60 s
                // without a break.
                since = 0
                return false
            }
            // 0 serves as "not timing". E.g. 10 lux at t = 1 000 starts the timer, and a reading
            // at t = 61 000 flips to dim and returns true.
            if (since == 0L) since = nowMillis
            if (nowMillis - since < DIM_MS) return false
            dim = wantDim
            since = 0
            return true
        }

        companion object {
            const val DARK_LUX = 15f
            const val LIGHT_LUX = 60f // hysteresis top
            const val DIM_MS = 60_000L
        }
    }
}
