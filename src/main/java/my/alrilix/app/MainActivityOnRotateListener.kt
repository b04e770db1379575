/*
 * Handles map rotation: cancels the pending recenter, raises the frame rate while rotating, stops
 * following during navigation, and schedules a recenter once rotation ends.
 */
package my.alrilix.app

import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.maps.MapLibreMap

class MainActivityOnRotateListener(private val activity: MainActivity) : MapLibreMap.OnRotateListener {
    override fun onRotateBegin(detector: RotateGestureDetector) {
        activity.recenterJob?.cancel()
        activity.touchFrameRate(true)
        if (activity.inNav) { activity.following = false; activity.showBackBar(true) }
    }

    override fun onRotate(detector: RotateGestureDetector) {
        // Redraw the car while the map rotates during navigation
        if (activity.inNav) activity.carAt?.let { activity.drawCar(it) }
    }

    override fun onRotateEnd(detector: RotateGestureDetector) {
        // Unlike the move listener, this lowers the frame rate without checking scaling.
        activity.touchFrameRate(false)
        activity.recenterWhenIdle()
    }
}
