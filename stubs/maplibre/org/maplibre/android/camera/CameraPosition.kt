// A plain stand-in for the MapLibre renderer's camera; it draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the map looks. A value: two equal positions mean the camera has not moved. */
data class CameraPosition(val target: LatLng, val zoom: Double, val tilt: Double, val bearing: Double) {
    /** Unset fields are 0: target (0, 0), zoom 0, tilt 0, bearing 0. */
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** Kept to the renderer's limits: zoom 0–25.5, tilt 0–60°, bearing 0–360°. */
internal fun CameraPosition.clamped() =
    copy(zoom = zoom.coerceIn(0.0, 25.5), tilt = tilt.coerceIn(0.0, 60.0), bearing = (bearing % 360 + 360) % 360)
