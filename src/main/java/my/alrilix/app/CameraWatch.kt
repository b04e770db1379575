package my.alrilix.app

/**
 * Counts down to the camera ahead and decides, tick by tick, whether to warn and whether to speak.
 *
 * It works in terms of 'along the route' (metres from the start), though, not distance to the point
 * in a straight line, so a road turning away from a camera does not trigger anything early. Each
 * camera is spoken once when it comes into range and beeped once for over-speed.
 */
class CameraWatch(line: RouteLine, cameras: List<Camera>) {

    /**
     * Sorted by metres along the route, so the first entry still ahead is always the nearest
     * camera to come.
     */
    private val ahead: List<Pair<Camera, Double>> =
        cameras.map { it to line.alongOf(it.at, it.shapeIndex) }.sortedBy { it.second }

    private val warned = HashSet<Camera>()    // announced once for being close
    private val beeped = HashSet<Camera>()    // announced once for being over

    /**
     * @param doneM metres covered along the route
     * @param speedMs current road speed in metres a second
     */
    fun update(doneM: Double, speedMs: Double, lang: String): CameraUpdate {
        // the nearest camera still to be passed; a small slack, so it does not vanish the instant
        // the car is on top of it
        val cam = ahead.firstOrNull { it.second - doneM > -PASSED_M } ?: return CameraUpdate(null, null, false)
        // A camera up to 20 m behind still counts and shows as 0 m, never a negative distance.
        val dist = (cam.second - doneM).coerceAtLeast(0.0)
        if (dist > WARN_M) return CameraUpdate(null, null, false)

        val limit = cam.first.maxspeed
        // m/s times 3.6 gives km/h. For example, 25 m/s is 90 km/h, and a limit of 80 flags only
        // above 83. With no limit it is never over.
        val over = limit != null && speedMs * 3.6 > limit + TOLERANCE_KMH

        // add() is true only the first time, so each camera is spoken once.
        val say = if (warned.add(cam.first)) Speech.camera(dist, cam.first.maxspeed, lang) else null
        // beeped only records a camera once it is over, so speeding later on the same approach
        // still beeps.
        val beep = over && beeped.add(cam.first)
        return CameraUpdate(CameraAhead(cam.first, dist, over), say, beep)
    }

    companion object {
        const val WARN_M = 400.0        // starts counting down from here
        const val PASSED_M = 20.0
        // A little leeway over the limit before it is flagged.
        const val TOLERANCE_KMH = 3
    }
}
