/*
 * Reacts to map drags: drops the go countdown, search list and pending recenter, raises the frame
 * rate, and in navigation stops following on one-finger drags.
 */
package my.alrilix.app

import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

class MainActivityOnMoveListener(private val activity: MainActivity) : MapLibreMap.OnMoveListener {
    override fun onMoveBegin(detector: MoveGestureDetector) {
        if (activity.goCountdown != null) activity.stopGoCountdown()
        if (!activity.inNav) activity.closeSearchList()
        activity.recenterJob?.cancel()
        activity.touchFrameRate(true)
        // Pinches and multi-finger drags keep following on, so zooming alone does not show the
        // back bar.
        if (!activity.inNav || activity.scaling || detector.pointersCount >= 2) return
        activity.following = false; activity.showBackBar(true)
    }

    override fun onMove(detector: MoveGestureDetector) {}
    override fun onMoveEnd(detector: MoveGestureDetector) {
        // During a pinch the frame rate stays raised; onScaleEnd lowers it.
        if (!activity.scaling) activity.touchFrameRate(false)
        activity.recenterWhenIdle()
    }
}
