package my.alrilix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's run command, not a test of a job (the pom leaves it out of `mvn test`): the host's
 * part only. Starts the stub server and points the app at it, launches MainActivity with the
 * optional intent, follows the activities it starts, taps the given texts and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class Run {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var top: Activity? = null

    @Test
    fun run() {
        val server = stubs.server.start()
        System.setProperty("api.base", server.url)
        println("stub server: ${server.url}")
        if (System.getProperty("run.grant") == "true") grantLocation()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("run.uri")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("run.text")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        top = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(); print("start")
        System.getProperty("run.tap")?.split(';')?.filter { it.isNotBlank() }?.forEach { text ->
            if (text.startsWith("@")) { tapMap(text.drop(1)); settle(); print("tap \"$text\""); return@forEach }
            if (text.startsWith(">")) { moveTo(text.drop(1)); settle(); print("at ${text.drop(1)}"); return@forEach }
            val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView } +
                listOfNotNull(top?.window?.decorView)
            // The first view showing the text that takes a tap: itself, a row around it, or a list row.
            val hits = shown.flatMap { find(it, text) }.ifEmpty { shown.flatMap { find(it, text, prefix = true) } }
            val v = hits.firstOrNull { tappable(it) != null } ?: hits.firstOrNull()
            // A dialog's list row answers through its list, not its own click.
            val list = v?.parent as? android.widget.AbsListView
            if (v == null) println("\n(nothing shows \"$text\")") else {
                if (list != null) list.performItemClick(v, list.getPositionForView(v), 0) else (tappable(v) ?: v).performClick()
                settle(); print("tap \"$text\"")
            }
        }
        server.stop()
    }

    /** What the phone does when the user allows location: the grant and a fix. */
    private fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        moveTo(System.getProperty("run.fix") ?: "3.1390,101.6869")
    }

    /** A GPS fix at "lat,lon", a minute after the last one (a car's pace, which the app believes). */
    private fun moveTo(at: String) {
        val (lat, lon) = at.split(',').map { it.trim().toDouble() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    /** A finger's tap on the map at "lat,lon". */
    private fun tapMap(at: String) {
        val (lat, lon) = at.split(',').map { it.trim().toDouble() }
        val a = top as? MainActivity ?: return println("\n(no map to tap)")
        val p = a.map!!.projection.toScreenLocation(LatLng(lat, lon))
        val v = a.findViewById<View>(R.id.map)
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
    }

    /** Lets the server's answers arrive and the main looper run; starts the services and activities asked for. */
    private fun settle() {
        repeat(15) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        shadowOf(app).nextStartedService?.takeIf { it.component?.className?.startsWith(app.packageName) == true }?.let {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(it.component!!.className) as Class<android.app.Service>, it).create().startCommand(0, 1)
            return settle()
        }
        val next = top?.let { shadowOf(it).nextStartedActivity } ?: return
        val cls = next.component?.className?.takeIf { it.startsWith(app.packageName) } ?: return println("\n(opens $next)")
        @Suppress("UNCHECKED_CAST")
        top = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).setup().get()
        settle()
    }

    /** Views showing [text], or (with [prefix]) starting with it, e.g. a countdown. */
    private fun find(v: View, text: String, prefix: Boolean = false): List<View> = when {
        !v.isVisible -> emptyList()
        v is TextView && (if (prefix) v.text.startsWith(text, ignoreCase = true) else v.text.toString().equals(text, ignoreCase = true)) -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), text, prefix) }
        else -> emptyList()
    }

    private fun tappable(v: View): View? =
        if (v.parent is android.widget.AbsListView) v else generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }

    private fun print(step: String) {
        println("\n== $step: ${top?.javaClass?.simpleName}${if (top?.isFinishing == true) " (finishing)" else ""}")
        top?.window?.decorView?.let { dump(it, "") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d -> d.window?.decorView?.let { println("-- dialog"); dump(it, "") } }
    }

    private fun dump(v: View, indent: String) {
        if (!v.isVisible) return
        if (v is TextView && (v.text.isNotBlank() || !v.hint.isNullOrBlank()))
            println("$indent${v.javaClass.simpleName}: ${v.text.ifBlank { "(${v.hint})" }}")
        if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), if (v is TextView) indent else "$indent ") }
    }
}
