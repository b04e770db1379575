// A plain stand-in for the MapLibre renderer's camera updates; it draws nothing.
package org.maplibre.android.camera

import android.graphics.Point
import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/** A change of camera, worked out from the map's camera when it is applied. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.cameraPosition.copy(target = latLng) }
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { it.cameraPosition.copy(target = latLng, zoom = zoom) }

    /** Fits the bounds inside the view less [padding] px a side, north up and flat. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { it.projection.fit(bounds, padding) }
    fun zoomIn() = zoomBy(1.0)
    fun zoomOut() = zoomBy(-1.0)
    fun zoomTo(zoom: Double) = CameraUpdate { it.cameraPosition.copy(zoom = zoom) }
    fun zoomBy(amount: Double) = CameraUpdate { it.cameraPosition.copy(zoom = it.cameraPosition.zoom + amount) }

    /** Zooms so that the place under [focus] stays under it. */
    fun zoomBy(amount: Double, focus: Point) =
        CameraUpdate { it.around(PointF(focus), it.cameraPosition.copy(zoom = it.cameraPosition.zoom + amount)) }
}
