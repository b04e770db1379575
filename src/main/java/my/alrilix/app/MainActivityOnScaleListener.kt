/*
 * Tracks pinch zoom in the shared scaling flag, which the move listener reads to keep following
 * during pinches and to hold the frame rate up.
 */
package my.alrilix.app

import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap

class MainActivityOnScaleListener(private val activity: MainActivity) : MapLibreMap.OnScaleListener {
    override fun onScaleBegin(detector: StandardScaleGestureDetector) {
        activity.scaling = true
        activity.recenterJob?.cancel() // pinching counts as input too: drop the pending recenter
        activity.touchFrameRate(true)
        if (activity.inNav) { activity.following = false; activity.showBackBar(true) }
    }

    override fun onScale(detector: StandardScaleGestureDetector) {}
    override fun onScaleEnd(detector: StandardScaleGestureDetector) {
        // Cleared here so later one-finger drags in navigation can again stop following.
        activity.scaling = false
        activity.touchFrameRate(false)
        activity.recenterWhenIdle()
    }
}
