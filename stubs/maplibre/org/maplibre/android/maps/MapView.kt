// A plain stand-in for the MapLibre renderer's view (the real one needs a native renderer that
// can't load on the JVM); it draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/**
 * An empty view that holds the map. As with the real view, MapLibre must be had first, and
 * getMapAsync answers (from the main looper) only once onCreate has been forwarded.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val map: MapLibreMap
    private val waiting = mutableListOf<OnMapReadyCallback>()
    private var created = false
    internal var destroyed = false
        private set

    init {
        check(MapLibre.hasInstance()) { "call MapLibre.getInstance(context) before making a MapView" }
        map = MapLibreMap(this)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting += callback
        if (created) deliver()
    }

    /** Restores the camera kept by [onSaveInstanceState]. */
    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(CAMERA)?.let { (lat, lon, zoom, tilt, bearing) ->
            map.cameraPosition = CameraPosition(LatLng(lat, lon), zoom, tilt, bearing)
        }
        created = true
        deliver()
    }

    /** The frame-rate cap the app asks for; kept only, as nothing is drawn. */
    internal var fps = 0
    fun setMaximumFps(maximumFps: Int) { fps = maximumFps }

    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() { destroyed = true }

    fun onSaveInstanceState(outState: Bundle) = with(map.cameraPosition) {
        outState.putDoubleArray(CAMERA, doubleArrayOf(target.latitude, target.longitude, zoom, tilt, bearing))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        if (created && !destroyed) { map.onTouch(event); true } else super.onTouchEvent(event)

    /** The laid-out size, or a phone's 1080×1920 before layout. */
    internal fun size() = if (width > 0 && height > 0) width.toFloat() to height.toFloat() else 1080f to 1920f

    private fun deliver() {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            val ready = waiting.toList().also { waiting.clear() }
            ready.forEach { it.onMapReady(map) }
        }
    }

    private companion object {
        const val CAMERA = "maplibre_camera"
    }
}
