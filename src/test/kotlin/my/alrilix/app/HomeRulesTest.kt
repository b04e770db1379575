package my.alrilix.app

import android.app.Application
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the home jobs rest on: HomeGate, Funnel, Postcodes and FillFormSave's error branches. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = stubs.server.start()
    private var running = true

    @Before fun setUp() { System.setProperty("api.base", server.url) }
    @After fun tearDown() { if (running) server.stop() }
    private fun stopServer() { server.stop(); running = false }

    /** A skip only counts in skippable mode; "later" comes at once for 404 or no server, after three server
     *  faults in a row otherwise, and never for a refused address; a reset after done closes the gate. */
    @Test
    fun gateRules() {
        assertTrue(HomeGate.allowed(false, false, true, HomeGate.SKIPPABLE))
        assertFalse(HomeGate.allowed(false, false, true, HomeGate.REQUIRED))
        assertTrue(HomeGate.allowed(false, true, false, HomeGate.REQUIRED))
        assertTrue(HomeGate.offerLater(ApiException("not_found", 404), 0))
        assertTrue(HomeGate.offerLater(ApiException("server_not_configured", 0), 0))
        assertFalse(HomeGate.offerLater(ApiException("server_error", 503), 2))
        assertTrue(HomeGate.offerLater(ApiException("server_error", 503), 3))
        assertTrue(HomeGate.offerLater(ApiException("network", 0), 3))
        assertFalse(HomeGate.offerLater(ApiException("bad_postcode", 400), 5))
        // Done clears an earlier deferral, so a reset closes the gate again.
        HomeGate.defer(app); HomeGate.markDone(app); HomeGate.reset(app)
        assertFalse(HomeGate.canOpen(app))
    }

    /** The mode comes from the server's config: only the exact "skippable" allows skipping, and a failed
     *  fetch replaces an earlier skippable with required. */
    @Test
    fun gateModeFromServer() = runBlocking {
        val api = Api("https://app.example")
        assertEquals(HomeGate.SKIPPABLE, HomeGate.refreshMode(app, api))
        synchronized(server) { server.config = JSONObject().put("home_gate", "Skippable") }
        assertEquals(HomeGate.REQUIRED, HomeGate.refreshMode(app, api))
        synchronized(server) { server.config = JSONObject().put("home_gate", "skippable") }
        HomeGate.refreshMode(app, api)
        stopServer()
        assertEquals(HomeGate.REQUIRED, HomeGate.refreshMode(app, api))
        assertEquals(HomeGate.REQUIRED, HomeGate.mode(app))
    }

    /** Funnel: a week's window, oldest first and capped; entries as day/mode/step; failures mapped with 404 and
     *  429 before the 5xx rule; days in Kuala Lumpur time; a step counts once a day at the server. */
    @Test
    fun funnelRules() {
        val pending = setOf("2024-03-10|required|tips", "2024-03-02|required|pin", "2024-03-03|skippable|form", "2024-03-11|required|saved")
        assertEquals(listOf("2024-03-03|skippable|form", "2024-03-10|required|tips"), Funnel.sendable(pending, "2024-03-10"))
        assertEquals(listOf("2024-03-03|skippable|form"), Funnel.sendable(pending, "2024-03-10", limit = 1))
        assertEquals("skippable", Funnel.event("2024-03-03|skippable|form").getString("mode"))
        assertFalse(Funnel.event("2024-03-03|form").has("mode"))
        assertEquals("2024-03-09", Funnel.today(Date.from(Instant.parse("2024-03-09T15:59:00Z"))))
        assertEquals("2024-03-10", Funnel.today(Date.from(Instant.parse("2024-03-09T16:00:00Z"))))
        assertEquals(listOf("network", "not_found", "rate_limited", "server_error", "bad_street", "other", "bad_response"),
            listOf(ApiException("network", 0), ApiException("server_error", 404), ApiException("slow_down", 429),
                ApiException("server_error", 503), ApiException("bad_street", 400), ApiException("bad_state", 400),
                ApiException("bad_response", 200)).map(Funnel::failCode))

        val api = Api("https://app.example")
        val scope = CoroutineScope(Dispatchers.IO)
        Funnel.mark(app, api, scope, "tips")
        Funnel.mark(app, api, scope, "tips")
        val end = System.currentTimeMillis() + 15_000
        while (synchronized(server) { server.funnel.isEmpty() } && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(200)
        assertEquals(listOf("tips"), synchronized(server) { server.funnel.map { it.getString("step") } })
    }

    /** Postcodes: the header and malformed lines are skipped; outside Malaysia or not five digits gives null, an
     *  unknown postcode an empty list. */
    @Test
    fun postcodeRules() {
        val t = Postcodes.parse(sequenceOf("81300,Header,Johor", "50000,Kuala Lumpur,Kuala Lumpur", "bad line", "81300,Skudai,Johor"))
        assertEquals(setOf("50000", "81300"), t.keys)
        assertNull(Postcodes.lookup(t, "Singapore", "81300"))
        assertNull(Postcodes.lookup(t, "Johor", "8130"))
        assertEquals(emptyList<Postcodes.Place>(), Postcodes.lookup(t, null, "99999"))
        assertEquals(listOf(Postcodes.Place("Skudai", "Johor")), Postcodes.lookup(t, "Kuala Lumpur", " 81300 "))
    }

    /** Each refusal the server gives shows its own message and enables Save again; the third server fault in
     *  a row offers "later", which defers the gate and opens the app. */
    @Test
    fun fillFormSaveErrors() {
        val a = Robolectric.buildActivity(HomeSetupActivity::class.java).setup().get()
        val save = Button(a); val msg = TextView(a)
        val state = Spinner(a).apply { adapter = ArrayAdapter(a, android.R.layout.simple_spinner_item, listOf("Kuala Lumpur")) }
        val actions = a.findViewById<LinearLayout>(R.id.home_page_actions)
        fun later() = (0 until actions.childCount).map { (actions.getChildAt(it) as TextView).text.toString() }.contains("Later")
        fun submit(street: String, number: String, postcode: String): String {
            save.isEnabled = false
            runBlocking {
                FillFormSave(a, save, msg, state, AutoCompleteTextView(a), AutoCompleteTextView(a).apply { setText(street) },
                    number, EditText(a).apply { setText(postcode) }, LonLat(101.6869, 3.139)).submit()
            }
            assertTrue(save.isEnabled)
            return msg.text.toString()
        }
        assertEquals(a.getString(R.string.home_err_postcode), submit("Jalan Raja", "12", "1234"))
        assertEquals(a.getString(R.string.home_err_street), submit("Jalan ".repeat(20), "12", "50000"))
        assertEquals(a.getString(R.string.home_err_number), submit("Jalan Raja", "0", "50000"))
        stopServer()
        repeat(2) { assertEquals(a.getString(R.string.home_err_network), submit("Jalan Raja", "12", "50000")) }
        assertFalse(later())
        submit("Jalan Raja", "12", "50000")
        assertTrue(later())
        (0 until actions.childCount).map(actions::getChildAt).first { (it as TextView).text == "Later" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HomeGate.deferred(a) && HomeGate.canOpen(a))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
