// A plain stand-in for the MapLibre renderer's map: it keeps the camera, style and listeners and draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import kotlin.math.log2
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.camera.clamped
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.AndroidGesturesManager
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.gestures.StandardGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap.OnCameraMoveStartedListener.Companion.REASON_API_ANIMATION
import org.maplibre.android.maps.MapLibreMap.OnCameraMoveStartedListener.Companion.REASON_API_GESTURE
import org.maplibre.android.style.layers.SourceLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class UiSettings internal constructor() {
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

/**
 * The map of one MapView. Camera changes end at once: listeners hear started and move at once,
 * idle (and an animation's onFinish) from the main looper, so they never re-enter the caller.
 */
class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    private var style: Style? = null
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    private val main = Handler(Looper.getMainLooper())
    private var idlePosted = false
    private val idle = mutableListOf<OnCameraIdleListener>()
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()
    private val cameraMove = mutableListOf<OnCameraMoveListener>()
    private val click = mutableListOf<OnMapClickListener>()
    private val longClick = mutableListOf<OnMapLongClickListener>()
    private val move = mutableListOf<OnMoveListener>()
    private val scale = mutableListOf<OnScaleListener>()
    private val rotate = mutableListOf<OnRotateListener>()
    private val shove = mutableListOf<OnShoveListener>()

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    fun moveCamera(update: CameraUpdate) = animateCamera(update)

    /**
     * The duration is ignored: the camera jumps to its end position at once, where the real map
     * animates over that time. The callback only ever hears onFinish and never onCancel, since
     * nothing here can interrupt the move.
     */
    @JvmOverloads
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300, callback: CancelableCallback? = null) {
        started(REASON_API_ANIMATION)
        place(update.getCameraPosition(this))
        if (callback != null) post { callback.onFinish() }
        idleLater()
    }

    /** Loads the style (see [Style.load]) and hands it over from the main looper. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        // The style is read on the calling thread, which blocks while a loopback style is fetched,
        // and only the hand-over is posted. The real map loads its style in the background.
        val loaded = Style.load(view.context, builder.uri)
        post { style = loaded; callback?.onStyleLoaded(loaded) }
    }

    /** The named layers' features (all layers' if none named) under [point], top layer first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val near = HIT_DP * view.resources.displayMetrics.density
        return query(layerIds, RectF(point.x - near, point.y - near, point.x + near, point.y + near),
            RectF(point.x, point.y, point.x, point.y))
    }

    fun queryRenderedFeatures(box: RectF, vararg layerIds: String) = query(layerIds, box, box)

    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idle += l }
    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStarted += l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { cameraMove += l }
    fun addOnMapClickListener(l: OnMapClickListener) { click += l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClick += l }
    fun addOnMoveListener(l: OnMoveListener) { move += l }
    fun addOnScaleListener(l: OnScaleListener) { scale += l }
    fun addOnRotateListener(l: OnRotateListener) { rotate += l }
    fun addOnShoveListener(l: OnShoveListener) { shove += l }

    /** [next], shifted so that the place now under [focus] stays under it. */
    internal fun around(focus: PointF, next: CameraPosition): CameraPosition {
        val n = next.clamped()
        val q = projection.toScreen(projection.fromScreenLocation(focus), n)
        val (w, h) = view.size()
        return n.copy(target = projection.fromScreen(PointF(w / 2 + q.x - focus.x, h / 2 + q.y - focus.y), n))
    }

    internal fun onTouch(event: MotionEvent) = gestures.onTouchEvent(event)

    private fun started(reason: Int) = moveStarted.each { it.onCameraMoveStarted(reason) }

    private fun place(next: CameraPosition) {
        camera = next.clamped()
        cameraMove.each { it.onCameraMove() }
    }

    private fun idleLater() {
        if (idlePosted) return
        idlePosted = true
        post { idlePosted = false; idle.each { it.onCameraIdle() } }
    }

    private fun post(block: () -> Unit) { main.post { if (!view.destroyed) block() } }

    /**
     * Only features of GeoJSON sources added to the style are found, each tested against its own
     * geometry. The real map searches what its renderer has drawn, from any kind of source.
     */
    private fun query(ids: Array<out String>, near: RectF, area: RectF): List<Feature> {
        val s = style ?: return emptyList()
        val hits = Hits(projection, near, area)
        return s.layers.asReversed().filterIsInstance<SourceLayer<*>>()
            .filter { (ids.isEmpty() || it.id in ids) && it.values["visibility"] != "none" }
            .flatMap { layer ->
                s.getSourceAs<GeoJsonSource>(layer.sourceId)?.features.orEmpty()
                    .filter { f -> layer.getFilter().let { it == null || it.evaluate(f) == true } }
                    .filter { hits.of(it.geometry()) }
            }
    }

    /** Touches go through the real gestures library and move the camera, as on a device. */
    private val gestures by lazy {
        AndroidGesturesManager(view.context).apply {
            setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
                override fun onMoveBegin(d: MoveGestureDetector) = begin(true) { move.each { it.onMoveBegin(d) } }
                override fun onMove(d: MoveGestureDetector, dx: Float, dy: Float): Boolean {
                    val (w, h) = view.size()
                    val target = projection.fromScreenLocation(PointF(w / 2 + dx, h / 2 + dy))
                    return step(camera.copy(target = target)) { move.each { it.onMove(d) } }
                }
                override fun onMoveEnd(d: MoveGestureDetector, vx: Float, vy: Float) =
                    end { move.each { it.onMoveEnd(d) } }
            })
            setStandardScaleGestureListener(object : StandardScaleGestureDetector.StandardOnScaleGestureListener {
                override fun onScaleBegin(d: StandardScaleGestureDetector) =
                    begin(true) { scale.each { it.onScaleBegin(d) } }
                override fun onScale(d: StandardScaleGestureDetector) =
                    step(around(d.focalPoint, camera.copy(zoom = camera.zoom + log2(d.scaleFactor.toDouble())))) {
                        scale.each { it.onScale(d) }
                    }
                override fun onScaleEnd(d: StandardScaleGestureDetector, vx: Float, vy: Float) =
                    end { scale.each { it.onScaleEnd(d) } }
            })
            setRotateGestureListener(object : RotateGestureDetector.OnRotateGestureListener {
                override fun onRotateBegin(d: RotateGestureDetector) =
                    begin(uiSettings.isRotateGesturesEnabled) { rotate.each { it.onRotateBegin(d) } }
                override fun onRotate(d: RotateGestureDetector, sinceLast: Float, sinceStart: Float) =
                    step(around(d.focalPoint, camera.copy(bearing = camera.bearing - sinceLast))) {
                        rotate.each { it.onRotate(d) }
                    }
                override fun onRotateEnd(d: RotateGestureDetector, vx: Float, vy: Float, angular: Float) =
                    end { rotate.each { it.onRotateEnd(d) } }
            })
            setShoveGestureListener(object : ShoveGestureDetector.OnShoveGestureListener {
                override fun onShoveBegin(d: ShoveGestureDetector) =
                    begin(uiSettings.isTiltGesturesEnabled) { shove.each { it.onShoveBegin(d) } }
                override fun onShove(d: ShoveGestureDetector, sinceLast: Float, sinceStart: Float) =
                    step(camera.copy(tilt = camera.tilt + sinceLast * TILT_PER_PX)) { shove.each { it.onShove(d) } }
                override fun onShoveEnd(d: ShoveGestureDetector, vx: Float, vy: Float) =
                    end { shove.each { it.onShoveEnd(d) } }
            })
            setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent) = click.toList().any { it.onMapClick(at(e)) }
                override fun onLongPress(e: MotionEvent) { longClick.toList().any { it.onMapLongClick(at(e)) } }
            })
        }
    }

    private fun at(e: MotionEvent) = projection.fromScreenLocation(PointF(e.x, e.y))

    /** A gesture turned off in [uiSettings] is refused, so it neither moves the camera nor is heard. */
    private inline fun begin(enabled: Boolean, fire: () -> Unit) =
        enabled.also { if (it) { started(REASON_API_GESTURE); fire() } }
    private inline fun step(next: CameraPosition, fire: () -> Unit) = true.also { place(next); fire() }
    private inline fun end(fire: () -> Unit) { fire(); idleLater() }

    /** A copy, so listeners may add others while being called. */
    private inline fun <T> List<T>.each(f: (T) -> Unit) = toList().forEach(f)

    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 3
        }
    }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }
    interface OnScaleListener {
        fun onScaleBegin(detector: StandardScaleGestureDetector)
        fun onScale(detector: StandardScaleGestureDetector)
        fun onScaleEnd(detector: StandardScaleGestureDetector)
    }
    interface OnRotateListener {
        fun onRotateBegin(detector: RotateGestureDetector)
        fun onRotate(detector: RotateGestureDetector)
        fun onRotateEnd(detector: RotateGestureDetector)
    }
    interface OnShoveListener {
        fun onShoveBegin(detector: ShoveGestureDetector)
        fun onShove(detector: ShoveGestureDetector)
        fun onShoveEnd(detector: ShoveGestureDetector)
    }
    interface CancelableCallback { fun onCancel(); fun onFinish() }

    private companion object {
        /** How near a point or line must pass a queried point to count as under it. */
        const val HIT_DP = 12f
        const val TILT_PER_PX = 0.1
    }
}
