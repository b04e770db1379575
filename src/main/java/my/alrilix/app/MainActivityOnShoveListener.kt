/*
 * Handles tilt gestures: sets the shared scaling flag while they last, raises the frame rate, and
 * during navigation stores the final tilt as userTilt.
 */
package my.alrilix.app

import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

class MainActivityOnShoveListener(private val activity: MainActivity, private val map: MapLibreMap) : MapLibreMap.OnShoveListener {
    override fun onShoveBegin(detector: ShoveGestureDetector) {
        // Reuses scaling so drags during a tilt leave following unchanged.
        activity.scaling = true
        activity.recenterJob?.cancel()
        activity.touchFrameRate(true)
    }

    override fun onShove(detector: ShoveGestureDetector) {}
    override fun onShoveEnd(detector: ShoveGestureDetector) {
        activity.scaling = false
        activity.touchFrameRate(false)
        if (activity.inNav) activity.userTilt = map.cameraPosition.tilt
    }
}
