package my.alrilix.app

import org.maplibre.geojson.Feature

class DrawRoutesSortedByComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // False sorts before true, so "sel" features end up last.
        return compareValues((a as Feature).getBooleanProperty("sel"), (b as Feature).getBooleanProperty("sel"))
    }
}
