/*
 * Holds one computed route's geometry, totals, flags and optional hazard and guidance lists, and
 * derives instruction text from its maneuvers.
 */
package my.alrilix.app

/**
 * Only the first eight fields are required; the rest default to empty or null, and cameras and
 * events may also be null.
 */
data class Route(
    val points: List<LonLat>,
    val distanceM: Long,
    val etaS: Long,
    val hasToll: Boolean,
    val hasFerry: Boolean,
    val crossesBorder: Boolean,
    val events: List<RoadEvent>?,
    val maneuvers: List<Maneuver>,
    val cameras: List<Camera>? = emptyList(),
    val via: String? = null,
    val speedLimits: List<SpeedLimit> = emptyList(),
    val tollPlazas: List<RoutePoint> = emptyList(),
    val schools: List<RoutePoint> = emptyList(),
    // Estimated total tolls for this route in RM.
    val tollRm: Double? = null,
    val tunnels: List<IntRange> = emptyList(),
    val trafficLights: List<Int> = emptyList(),
    val speedBumps: List<RoutePoint> = emptyList(),
    val toConfirm: List<Fixture> = emptyList(),
    val weather: List<WeatherAlert> = emptyList(),
) {
    /**
     * Rebuilt on each read, with one string per maneuver, in maneuver order.
     */
    val instructions: List<String> get() = maneuvers.map { it.instruction }

    // Null when no events were provided.
    val eventCount: Int? get() = events?.size
}
