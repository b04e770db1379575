package my.alrilix.app

class NearbyOnTheWaySortedByComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Uses driveM, falling back to distanceM when driveM is null.
        return compareValues((a as Place).driveM ?: (a as Place).distanceM, (b as Place).driveM ?: (b as Place).distanceM)
    }
}
