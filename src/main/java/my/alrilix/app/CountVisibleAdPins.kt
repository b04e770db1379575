/*
 * Counts sponsor pins on the map as seen, but only after the camera has rested for one second.
 */
package my.alrilix.app

import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.delay
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.MapLibreMap

/** Once the camera has stayed put for a second, count the sponsor pins on screen as seen. */
internal suspend fun countVisibleAdPins(
    activity: MainActivity,
    map: MapLibreMap,
    camera: CameraPosition,
) {
    delay(1_000)
    // If the camera moved during the wait, navigation began, or the window lost focus, nothing is
    // counted.
    if (map.cameraPosition != camera || activity.inNav || !activity.hasWindowFocus()) return
    val host = activity.findViewById<View>(R.id.map)
    val now = SystemClock.elapsedRealtime()
    // Each rendered feature's "i" property indexes adPins; a missing or out-of-range index maps to
    // null and is dropped. distinct counts a pin once even if several features match, and all
    // counted pins share one timestamp.
    map.queryRenderedFeatures(
        RectF(0f, 0f, host.width.toFloat(), host.height.toFloat()), "ad-pins",
    ).mapNotNull { activity.adPins.getOrNull(it.getNumberProperty("i")?.toInt() ?: -1) }.distinct()
        .forEach { AdStats.seen(activity, it.campaignId, "browse_pin", it.ref, now) }
}
