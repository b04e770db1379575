// A plain stand-in for the MapLibre renderer's projection; it draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion

/**
 * Screen ↔ map from the camera: Web Mercator with 512 px tiles × 2^zoom, the target at the view's
 * centre, turned by the bearing. Tilt is left out (the map is taken as seen from straight above).
 */
class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    fun toScreenLocation(location: LatLng): PointF = toScreen(location, map.cameraPosition)
    fun fromScreenLocation(point: PointF): LatLng = fromScreen(point, map.cameraPosition)

    /**
     * The view's four corner points are turned back into map positions and only the box that
     * bounds them is passed on; MapLibre's own visible region also carries those four corners (far
     * left, far right, near left, near right), which this getter does not supply.
     */
    val visibleRegion: VisibleRegion
        get() {
            val (w, h) = view.size()
            val corners = listOf(PointF(0f, 0f), PointF(w, 0f), PointF(0f, h), PointF(w, h))
            val bounds = corners.fold(LatLngBounds.Builder()) { b, p -> b.include(fromScreenLocation(p)) }.build()
            return VisibleRegion(bounds)
        }

    internal fun toScreen(at: LatLng, camera: CameraPosition): PointF {
        val s = scale(camera.zoom)
        val dx = x(at.longitude, s) - x(camera.target.longitude, s)
        val dy = y(at.latitude, s) - y(camera.target.latitude, s)
        val b = Math.toRadians(camera.bearing)
        val (w, h) = view.size()
        return PointF((w / 2 + dx * cos(b) + dy * sin(b)).toFloat(), (h / 2 - dx * sin(b) + dy * cos(b)).toFloat())
    }

    internal fun fromScreen(point: PointF, camera: CameraPosition): LatLng {
        val s = scale(camera.zoom)
        val (w, h) = view.size()
        val rx = point.x - w / 2.0; val ry = point.y - h / 2.0
        val b = Math.toRadians(camera.bearing)
        return latLng(x(camera.target.longitude, s) + rx * cos(b) - ry * sin(b),
            y(camera.target.latitude, s) + rx * sin(b) + ry * cos(b), s)
    }

    /** The camera that shows [bounds] as large as fits inside the view less [padding] px a side. */
    internal fun fit(bounds: LatLngBounds, padding: Int): CameraPosition {
        val (w, h) = view.size()
        val x0 = x(bounds.longitudeWest, TILE); val x1 = x(bounds.longitudeEast, TILE)
        val y0 = y(bounds.latitudeNorth, TILE); val y1 = y(bounds.latitudeSouth, TILE)
        val zoom = log2(min((w - 2.0 * padding).coerceAtLeast(1.0) / (x1 - x0),
            (h - 2.0 * padding).coerceAtLeast(1.0) / (y1 - y0)))
        return CameraPosition(latLng((x0 + x1) / 2, (y0 + y1) / 2, TILE), zoom.coerceIn(0.0, 25.5), 0.0, 0.0)
    }

    private fun scale(zoom: Double) = TILE * 2.0.pow(zoom)
    private fun x(longitude: Double, s: Double) = (longitude + 180) / 360 * s
    private fun y(latitude: Double, s: Double): Double {
        val sn = sin(Math.toRadians(latitude.coerceIn(-MAX_LAT, MAX_LAT)))
        return (0.5 - ln((1 + sn) / (1 - sn)) / (4 * PI)) * s
    }
    private fun latLng(x: Double, y: Double, s: Double) =
        LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / s)))), x / s * 360 - 180)

    private companion object {
        const val TILE = 512.0
        const val MAX_LAT = 85.05112878
    }
}
