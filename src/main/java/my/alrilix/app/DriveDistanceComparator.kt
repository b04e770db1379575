/*
 * Orders places by driveM, falling back to distanceM for places without driveM.
 */
package my.alrilix.app

class DriveDistanceComparator : Comparator<Place> {
    override fun compare(a: Place, b: Place): Int {
        return compareValues(a.driveM ?: a.distanceM, b.driveM ?: b.distanceM)
    }
}
