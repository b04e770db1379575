package my.alrilix.app

import android.Manifest
import android.app.Application
import android.graphics.PointF
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** The map screen through MainActivity, with the stub server and a phone fix in central Kuala Lumpur. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun start() {
        server = stubs.server.start()
        System.setProperty("api.base", server.url)
        HomeGate.markDone(app)
        // The start's update offer would land on top of these jobs' dialogs whenever the server answers.
        Updates.checked(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 3.1390; longitude = 101.6869; time = System.currentTimeMillis()
        })
    }

    @After
    fun stop() = server.stop()

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().also { a -> waitFor { a.style != null } }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the server's answers (real threads) and the main looper's delays run until [ok]. */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20); idle(50)
        }
    }

    private fun MainActivity.features(layer: String) =
        map!!.queryRenderedFeatures(RectF(-1e6f, -1e6f, 1e6f, 1e6f), layer)

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView).map { it.text.toString() }
    private fun tapInDialog(text: String) {
        texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == text }.performClick()
        idle(0)
    }

    /** A finger on the map at [at] for [holdMs], as the gestures library hears it. */
    private fun press(a: MainActivity, at: LatLng, holdMs: Long) {
        val p: PointF = a.map!!.projection.toScreenLocation(at)
        val v = a.findViewById<View>(R.id.map)
        val down = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        idle(holdMs)
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
        idle(400)
    }

    /** The camera opens on the last fix, the chosen night colours are on the style, zoom works. */
    @Test
    fun mapOpensOnTheLastFixInTheChosenColours() {
        Saved(app).setMapTheme(MapTheme.NIGHT)
        val a = launch()
        val m = a.map!!
        assertEquals(3.1390, m.cameraPosition.target.latitude, 1e-6)
        assertEquals("#1B2430", (a.style!!.getLayer("land") as FillLayer).fillColor.value)
        val zoom = m.cameraPosition.zoom
        a.findViewById<View>(R.id.zoom_in).performClick()
        assertEquals(zoom + 1, m.cameraPosition.zoom, 1e-9)
    }

    /** Once the camera settles, the area's events and chargers are on the map with their icons. */
    @Test
    fun eventsAndChargersOfTheVisibleAreaAreDrawn() {
        val a = launch()
        waitFor { a.features("events").isNotEmpty() && a.features("chargers").isNotEmpty() }
        assertEquals("ev_accident", a.features("events").single().getStringProperty("icon"))
        val charger = a.features("chargers").single()
        assertEquals("EV Hub Dataran", charger.getStringProperty("name"))
        assertEquals("ev_charger_fast", charger.getStringProperty("icon"))
    }

    /** A tap on an event icon opens the event's card, which thanks the one who reported it. */
    @Test
    fun tapOnAnEventOpensItsCard() {
        val a = launch()
        waitFor { a.features("events").isNotEmpty() }
        press(a, LatLng(3.1395, 101.6872), 50)
        assertTrue(dialogTexts().toString(), "Jalan Raja" in dialogTexts().joinToString("\n"))
        tapInDialog(a.getString(R.string.thank))
        waitFor { synchronized(server) { server.events.single().optInt("thanks") } == 1 }
    }

    /** A charger's card tells what it offers; at the charger its busy bays are sent per type, and the card shows them. */
    @Test
    fun chargerCardShowsWhatItOffersAndTakesBusyBays() {
        val a = launch()
        waitFor { a.features("chargers").isNotEmpty() }
        press(a, LatLng(3.138, 101.689), 50)
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("ChargeCo · Fast DC", "Up to 60 kW", "CCS2 · 60 kW · ×2", "4 charging points")))
        tapInDialog(a.getString(R.string.ch_s_partly))
        tapInDialog("CCS2 #2 · Free")
        tapInDialog(a.getString(R.string.ch_bays_update))
        waitFor { a.findViewById<TextView>(R.id.notice).text == a.getString(R.string.ch_reported) }
        val status = synchronized(server) { server.chargers.single().getJSONObject("status") }
        assertEquals("""{"CCS2":1,"Type 2":0}""", status.getJSONObject("busy_by").toString())
        assertEquals(1, status.getInt("busy"))

        a.map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(3.1391, 101.6869)))
        waitFor { a.mapState.chargers.single().status != null }
        press(a, LatLng(3.138, 101.689), 50)
        val line = texts(ShadowDialog.getLatestDialog().window!!.decorView).single { it.text.startsWith("3 of 4 free") }
        assertEquals("3 of 4 free · just now", line.text.toString())
        assertEquals(0xFFF57C00.toInt(), line.currentTextColor)
        assertTrue(dialogTexts().toString(), "CCS2 · 60 kW · ×2 · 1 busy" in dialogTexts())
    }

    /** The food layer brings the nearby places; its filter narrows the map and the places list. */
    @Test
    fun foodLayerShowsNearbyPlacesAndItsFilterNarrowsThem() {
        val a = launch()
        val food = a.findViewById<TextView>(R.id.layer_food)
        food.performClick()
        assertTrue(food.isSelected)
        waitFor { a.features("nearby").size == 2 }
        food.performLongClick()
        tapInDialog("Chinese")
        assertEquals("chinese", a.saved.layerFilter("food"))
        waitFor { a.features("nearby").map { it.getStringProperty("name") } == listOf("Kedai Kopi Lama") }
        a.findViewById<View>(R.id.places_button).performClick()
        val rows = dialogTexts()
        assertTrue(rows.toString(), rows.any { it.startsWith("Kedai Kopi Lama") })
        assertFalse(rows.toString(), rows.any { it.startsWith("Restoran Sri Melayu") })
    }

    /** A place's dialog on the map offers naming it; the name reaches the server. */
    @Test
    fun placeDialogOnTheMapNamesThePlace() {
        val a = launch()
        a.findViewById<TextView>(R.id.layer_food).performClick()
        waitFor { a.features("nearby").size == 2 }
        press(a, LatLng(3.14, 101.688), 50)
        tapInDialog(a.getString(R.string.add_name))
        texts(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Restoran Seri Melayu")
        tapInDialog(a.getString(R.string.submit))
        waitFor { synchronized(server) { server.names.isNotEmpty() } }
        val name = synchronized(server) { server.names.single() }
        assertEquals(listOf("n1001", "Restoran Seri Melayu"), listOf(name.getString("ref"), name.getString("name")))
    }

    /** A long press opens the point with its area from the server and a pin; "go" keeps it as the destination. */
    @Test
    fun longPressOpensThePointWithItsArea() {
        val a = launch()
        press(a, LatLng(3.1402, 101.6881), 800)
        waitFor { "Jalan Raja, Kuala Lumpur" in dialogTexts() }
        assertEquals("dest-pin", a.features("dest").single().getStringProperty("icon"))
        tapInDialog(a.getString(R.string.map_point_go))
        assertEquals(3.1402, a.destination!!.at.lat, 1e-3)
        assertEquals(a.getString(R.string.map_point), a.saved.getRecent().single().name)
    }

    /** The search box lists saved places, clears the trail, and reads pasted links and coordinates. */
    @Test
    fun searchListsSavedPlacesAndReadsPastedText() {
        Saved(app).apply {
            home = SavedPlace("Rumah", LonLat(101.70, 3.15))
            addHistory(SavedPlace("Pasar Seni", LonLat(101.695, 3.142)))
        }
        val a = launch()
        val search = a.findViewById<EditText>(R.id.search)
        search.performClick()
        assertTrue(a.findViewById<View>(R.id.results_scroll).isShown)
        val list = texts(a.findViewById(R.id.results))
        assertTrue(list.map { it.text.toString() }.containsAll(listOf("Rumah", "Pasar Seni")))
        list.first { it.text == a.getString(R.string.clear_recent) }.performClick()
        assertTrue(a.saved.getRecent().isEmpty())

        search.setText("https://maps.app.goo.gl/AbCd")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(a.getString(R.string.shared_short_link), a.findViewById<TextView>(R.id.notice).text.toString())
        search.setText("3.1500, 101.7000")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The sheet's coordinate line gives way to the area as soon as the server answers: the pin tells the point.
        val pin = a.features("dest").single().geometry() as Point
        assertEquals(listOf(101.7, 3.15), listOf(pin.longitude(), pin.latitude()))
        assertTrue(a.getString(R.string.map_point) in dialogTexts())
    }

    private fun results(a: MainActivity) = texts(a.findViewById(R.id.results)).map { it.text.toString() }

    private fun search(a: MainActivity, text: String) = a.findViewById<EditText>(R.id.search).run {
        requestFocus(); setText(text); onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** A typed street is searched at the server; not being exact, it is checked before the route and the pin moved. */
    @Test
    fun searchFindsAStreetThatIsCheckedBeforeTheRoute() {
        val a = launch()
        search(a, "tun perak")
        waitFor { results(a).any { it.startsWith("Jalan Tun Perak\n") } }
        val row = texts(a.findViewById(R.id.results)).first { it.text.startsWith("Jalan Tun Perak") }
        assertTrue(row.text.toString(), row.text.endsWith(" km · " + a.getString(R.string.precision_street)))
        row.performClick()
        tapInDialog(a.getString(R.string.map_point_go))
        tapInDialog(a.getString(R.string.dest_adjust))
        assertTrue(a.findViewById<View>(R.id.add_bar).isShown)
        a.map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(3.1445, 101.6955)))
        a.findViewById<View>(R.id.add_use_here).performClick()
        waitFor { a.destination != null }
        assertEquals(LonLat(101.6955, 3.1445), a.destination!!.at)
        assertTrue(a.destination!!.resultId != null)
    }

    /** Nothing found offers to add the searched name, which the place form sends as the query. */
    @Test
    fun nothingFoundOffersToAddTheSearchedName() {
        val a = launch()
        search(a, "Warung Baru")
        waitFor { a.getString(R.string.no_results) in results(a) }
        texts(a.findViewById(R.id.results)).first { it.text == a.getString(R.string.add_named, "Warung Baru") }.performClick()
        tapInDialog(a.getString(R.string.add_next_map))
        a.findViewById<View>(R.id.add_use_here).performClick()
        waitFor { synchronized(server) { server.places.any { it.optString("search_query") == "Warung Baru" } } }
        assertEquals("Warung Baru", synchronized(server) { server.places.last().getString("name") })
    }

    /** Without the server, the search says the app is offline. */
    @Test
    fun searchOfflineSaysSo() {
        val a = launch()
        server.stop()
        search(a, "kedai")
        waitFor { a.findViewById<TextView>(R.id.notice).text == a.getString(R.string.offline) }
    }

    /** Sponsor pins are drawn, a tap opens the sponsor card, counts reach the server, off hides them. */
    @Test
    fun sponsorPinsCardsCountsAndTheSwitch() {
        val a = launch()
        a.map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(3.141, 101.6905)))
        waitFor { a.features("ad-pins").isNotEmpty() }
        press(a, LatLng(3.141, 101.6905), 50)
        waitFor { texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.text == a.getString(R.string.ad_cat_food) } }
        idle(1_100)
        waitFor { a.splashLogo.exists() }
        assertEquals("Kopi Contoh", JSONObject(a.splashFile.readText()).getString("brand_name"))

        a.saved.setShowSponsored(false)
        a.map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(3.1395, 101.6875)))
        waitFor { a.features("ad-pins").isEmpty() }
        controller.pause().stop()
        waitFor { synchronized(server) { server.adRows.size >= 2 } }
        val kinds = synchronized(server) { server.adRows.map { it.getString("placement") + "/" + it.getString("kind") } }
        assertTrue(kinds.toString(), kinds.containsAll(listOf("browse_pin/click", "detail_category/impression")))
    }
}
