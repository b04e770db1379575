/*
 * Fetches events for the given bounds, and also chargers when zoomed in with the "ev" layer on,
 * then draws them.
 */
package my.alrilix.app

import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

internal suspend fun MainActivity.loadVisibleEvents(map: MapLibreMap, b: LatLngBounds) {
    // Waits 400 ms first; if the coroutine is cancelled meanwhile, delay throws and nothing is
    // fetched.
    delay(400)
    runCatching {
        api.events(b.longitudeWest, b.latitudeSouth, b.longitudeEast, b.latitudeNorth)
    }.onSuccess { list -> if (!inNav && destination == null) drawEvents(list) }
    if (map.cameraPosition.zoom >= 12 && saved.layerOn("ev"))
        runCatching {
            api.chargers(bbox = doubleArrayOf(
                b.longitudeWest, b.latitudeSouth, b.longitudeEast, b.latitudeNorth))
        }.onSuccess { drawChargers(it) }
}
