// A plain stand-in for the MapLibre renderer's geometry types; it draws nothing.
package org.maplibre.android.geometry

/** A WGS84 position in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** A box between two parallels and two meridians (none across 180°). */
class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points += point }

        /** Needs two points, as the real builder does. */
        fun build(): LatLngBounds {
            require(points.size >= 2) { "bounds need at least 2 points" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}

/** What the screen shows; only its bounding box is kept. */
class VisibleRegion internal constructor(val latLngBounds: LatLngBounds)
