package my.alrilix.app

/** Live position along the active route. */
data class Progress(
    val snapped: LonLat,
    val segment: Int,           // index of the path edge currently being traversed
    val offRouteM: Double,      // distance from the raw fix to the route
    val next: Int,              // first path vertex still ahead
    val toNextM: Double,        // distance until that vertex
    val remainingM: Double,     // distance to the destination
    val remainingS: Long,       // remaining time in seconds
    val bearing: Double,        // heading of the edge being traversed, degrees
    // Distance in metres the position has moved backwards; drives wrongWay.
    val backM: Double = 0.0,
) {
    /** True once backM exceeds WRONG_WAY_M. */
    val wrongWay: Boolean get() = backM > WRONG_WAY_M

    /**
     * backM defaults to 0.0, so a Progress built without it never reports wrongWay; at exactly
     * 60.0 it stays false and turns true only past it.
     */
    companion object {
        // Threshold for backM, in metres.
        const val WRONG_WAY_M = 60.0
    }
}
