package my.alrilix.app

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

// Thresholds, palettes and route-distance helpers for navigation.

const val SCHOOL_SHOW_M = 300.0
const val BUMP_SHOW_M = 200.0
const val BUMP_WARN_M = 150.0
val CHARGER_COLORS = mapOf(
    "ac" to 0xFF2E7D32.toInt(),
    "fast" to 0xFF1565C0.toInt(),
    "ultra" to 0xFF6A1B9A.toInt(),
    "unknown" to 0xFF607D8B.toInt()
)

// Event kinds that count as police presence.
val POLICE_KINDS = listOf("police", "roadblock", "jpj_roadblock", "speed_trap")

// One ARGB color per event kind.
val EVENT_COLORS = linkedMapOf(
    "traffic_jam" to 0xFFD84315.toInt(),
    "accident" to 0xFFC62828.toInt(),
    "police" to 0xFF2F80ED.toInt(),
    "speed_trap" to 0xFF8E44AD.toInt(),
    "hidden_camera" to 0xFF6C3483.toInt(),
    "roadblock" to 0xFFF57C00.toInt(),
    "jpj_roadblock" to 0xFF00897B.toInt(),
    "obstacle" to 0xFF8A6D00.toInt(),
    "slippery_road" to 0xFF7B5E2E.toInt(),
    "animal_on_road" to 0xFF558B2F.toInt(),
    "vehicle_breakdown" to 0xFFFFC928.toInt(),
    "vehicle_breakdown_lane" to 0xFFF4511E.toInt(),
    "pothole" to 0xFFC99A00.toInt(),
    "flood" to 0xFF1F6FD1.toInt(),
    "roadwork" to 0xFFE07B00.toInt(),
    "closure" to 0xFF6A1B1B.toInt(),
    "heavy_rain" to 0xFF37648F.toInt(),
    "low_visibility" to 0xFF7A6A58.toInt(),
    "lane_closed_left" to 0xFF37474F.toInt(),
    "lane_closed_right" to 0xFF37474F.toInt(),
)

// Kinds grouped together; every kind in these groups has an EVENT_COLORS entry.
val CLOSURE_KINDS = listOf("closure", "lane_closed_left", "lane_closed_right")
val BREAKDOWN_KINDS = listOf("vehicle_breakdown", "vehicle_breakdown_lane")

const val WEATHER_WARN_M = 2000.0

const val TUNNEL_TELL_MIN_M = 600.0
const val TUNNEL_TELL_BEFORE_M = 100.0
const val TUNNEL_TELL_AFTER_M = 300.0

const val TUNNEL_BAD_FIX_M = 40.0
const val COAST_OPEN_M = 200.0
const val COAST_PAST_M = 200.0
const val COAST_BEFORE_M = 150.0
const val COAST_AFTER_S = 2.5
const val COAST_MIN_MS = 3.0

const val JUMP_MS = 70.0
const val JUMP_SLACK_M = 30.0
const val JUMP_WINDOW_S = 10.0
const val JUMP_CONFIRM = 3

const val MAX_STOPS = 2

fun distanceM(a: LonLat, b: LonLat): Double {
    // Flat-earth approximation, metres per degree: 111,320 for longitude scaled by cos(latitude),
    // 110,540 for latitude. At 3° latitude, 0.001° of longitude is about 111 m. Error grows with
    // distance, so this suits short spans.
    val dLon = (a.lon - b.lon) * 111_320 * cos(Math.toRadians(a.lat))
    val dLat = (a.lat - b.lat) * 110_540
    return hypot(dLon, dLat)
}

fun bearingDeg(a: LonLat, b: LonLat): Double {
    val y = (b.lon - a.lon) * cos(Math.toRadians(a.lat))
    val x = b.lat - a.lat
    // atan2 gives -180..180 with 0 = north and 90 = east; adding 360 then taking % 360 maps it to
    // [0, 360), e.g. -90 becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

// speed limit (km/h) covering this segment, if any. Coverage is half-open:
// [from, to).
fun limitAt(limits: List<SpeedLimit>, segment: Int): Int? =
    limits.firstOrNull { segment in it.from until it.to }?.kmh

// where the car is, projected along the route while there is no signal:
// travelled = speed * silence, with the speed capped by the current tunnel's
// limit, never past the tunnel's end + 200 m (or 200 m past [fromM] off any
// tunnel), never behind [fromM]. Returns the projected route distance, or
// null when the silence is too short or the car too slow to project.
// [travelledM] replaces the speed projection when given.
fun coastTo(
    fromM: Double,
    speedMs: Double,
    silentS: Double,
    tunnelsM: List<ClosedFloatingPointRange<Double>>,
    limitsKmh: List<Int?> = emptyList(),
    travelledM: Double? = null,
): Double? {
    if (silentS < COAST_AFTER_S) return null
    // A given travelledM skips the minimum-speed check.
    if (travelledM == null && speedMs < COAST_MIN_MS) return null
    // the cap: past the end of the tunnel at this point, else past the start point
    val tunnelIdx = tunnelIndex(fromM, tunnelsM)
    // Tunnel 1000..1800 with fromM 900 caps at 2000; off any tunnel, fromM 900 caps at 1100.
    val limit = if (tunnelIdx >= 0) tunnelsM[tunnelIdx].endInclusive + COAST_PAST_M
    else fromM + COAST_OPEN_M
    val fallback = coastSpeed(fromM, speedMs, tunnelsM, limitsKmh)
    val travelled = if (travelledM != null) {
        // a given distance is still capped by the tunnel's limit when it has one
        val cap = limitsKmh.getOrNull(tunnelIdx)?.let { it / 3.6 * silentS } ?: Double.MAX_VALUE
        minOf(travelledM, cap)
    } else fallback * silentS
    // The floor is applied last, so a negative travelledM still never moves the car behind fromM.
    return (fromM + travelled).coerceAtMost(limit).coerceAtLeast(fromM)
}

// the tunnel containing [fromM] or lying up to COAST_BEFORE_M ahead of it,
// or -1 when there is none
fun tunnelIndex(fromM: Double, tunnelsM: List<ClosedFloatingPointRange<Double>>): Int =
    tunnelsM.indexOfFirst { fromM >= it.start - COAST_BEFORE_M && fromM <= it.endInclusive }

// the speed the coast projection assumes: the reported speed, capped by the
// tunnel's limit when one applies
fun coastSpeed(
    fromM: Double,
    speedMs: Double,
    tunnelsM: List<ClosedFloatingPointRange<Double>>,
    limitsKmh: List<Int?>,
): Double {
    val limit = limitsKmh.getOrNull(tunnelIndex(fromM, tunnelsM))
    return if (limit != null) minOf(speedMs, limit / 3.6) else speedMs
}

// true when a fix less accurate than TUNNEL_BAD_FIX_M should be ignored: the
// last position is in (or just before) a known tunnel and the guessed
// position is not yet more than COAST_OPEN_M past that tunnel's end
fun ignoreInTunnel(
    fromM: Double?,
    guessedM: Double,
    accuracyM: Double,
    tunnelsM: List<ClosedFloatingPointRange<Double>>,
): Boolean {
    // Fixes within TUNNEL_BAD_FIX_M are always accepted, and so is any fix before the first
    // position exists.
    if (fromM == null || accuracyM <= TUNNEL_BAD_FIX_M) return false
    return tunnelIndex(fromM, tunnelsM) >= 0 &&
        guessedM <= tunnelsM[tunnelIndex(fromM, tunnelsM)].endInclusive + COAST_OPEN_M
}
