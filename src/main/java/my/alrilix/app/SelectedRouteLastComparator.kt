/*
 * Sorts features with sel false before sel true, so selected features come last.
 */
package my.alrilix.app

import org.maplibre.geojson.Feature

class SelectedRouteLastComparator : Comparator<Feature> {
    override fun compare(a: Feature, b: Feature): Int {
        return compareValues(a.getBooleanProperty("sel"), b.getBooleanProperty("sel"))
    }
}
