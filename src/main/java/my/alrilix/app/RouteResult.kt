package my.alrilix.app

/**
 * What planning produced: the routes to choose between, and the count of what was avoided.
 */
data class RouteResult(
    val routes: List<Route>,
    val avoidedCount: Int,
)
