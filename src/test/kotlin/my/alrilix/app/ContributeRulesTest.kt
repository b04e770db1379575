/*
 * Checks under Robolectric the smaller rules the contribution jobs rely on: the token retry in
 * asContributor, the charger form's JSON, the distance at which a charging check-in ends, the
 * deletion number, the count of new thanks and the charger status line. Each test gets a fresh
 * stub server and a MainActivity built in start, after api.base points at that server and the home
 * gate is marked done. stop shuts the server down and clears ChargeCheckin's static onEnded hook.
 */
package my.alrilix.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the contribution jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ContributeRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: stubs.server.StubServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = stubs.server.start()
        System.setProperty("api.base", server.url)
        HomeGate.markDone(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    @After
    fun stop() { server.stop(); ChargeCheckin.onEnded = null }

    private fun prefs() = app.getSharedPreferences("makan_contributor", 0)

    /** A token the server no longer knows is replaced once; a second refusal reaches the caller. */
    @Test
    fun asContributorRetriesOnceWithAFreshToken() = runBlocking {
        // commit rather than apply, so the token is on disk before asContributor reads it.
        prefs().edit().putString("token", "forgotten").commit()
        val used = mutableListOf<String>()
        // The block records each token it is given; the stub rejects "forgotten", so asContributor
        // makes a new contributor and runs the block a second time.
        main.contribute.asContributor { t -> used += t; main.api.myContributions(t) }
        assertEquals("forgotten", used[0])
        // The server holds exactly one contributor, the replacement.
        assertEquals(listOf(used[1]), synchronized(server) { server.contributors.toList() })
        assertEquals(used[1], main.contribute.token)

        used.clear()
        try {
            // The block fails every time, so the first try uses the current token, the retry uses
            // a fresh one, and the second refusal propagates.
            main.contribute.asContributor<Unit> { t -> used += t; throw ApiException("contributor_required", 401) }
            fail("the second refusal must be thrown")
        } catch (e: ApiException) { assertEquals("contributor_required", e.code) }
        assertEquals(2, used.size)
        // The retry gets a new token, even though the first one was valid on the server.
        assertNotEquals(used[0], used[1])
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Only ticked connectors count, kW keeps decimals but not ".0", blanks are left out. */
    @Test
    fun chargerFieldsJson() {
        val f = ChargerFields(main) {}
        // With nothing ticked, the form reports the need for a connector.
        assertEquals(R.string.cf_need_connector, f.json().second)
        // Each connector row is a LinearLayout holding the checkbox, a kW field and a count field,
        // in that order.
        val row = { type: String -> all(f.view).filterIsInstance<CheckBox>().single { it.text == ChargerFields.label(type) }.parent as LinearLayout }
        all(f.view).filterIsInstance<EditText>().first().setText("  ChargeCo ")
        row("CCS2").apply { (getChildAt(0) as CheckBox).isChecked = true; (getChildAt(1) as EditText).setText("60.0") }
        row("Type 2").apply { (getChildAt(0) as CheckBox).isChecked = true; (getChildAt(1) as EditText).setText("7.4"); (getChildAt(2) as EditText).setText("2") }
        row("GB/T").apply { (getChildAt(1) as EditText).setText("99") }   // not ticked
        val (json, err) = f.json()
        assertNull(err)
        // The operator is trimmed, "60.0" becomes 60 while 7.4 keeps its decimal, the blank count
        // is left out of CCS2, and unticked GB/T is absent despite its kW.
        assertEquals("""{"operator":"ChargeCo","connectors":[{"type":"CCS2","kw":60},{"type":"Type 2","kw":7.4,"count":2}]}""", json.toString())
    }

    /** Leaving means 300 m or more from the charger; closer fixes keep the session. */
    @Test
    fun chargeCheckinEndsOnlyBeyondTheLeaveDistance() {
        // Checks in on the server first, so there is a session for leaving to end; the token is
        // returned for the final check.
        val t = runBlocking { main.contribute.asContributor { t -> main.api.checkIn(t, 9001, "ccs2", LonLat(101.689, 3.138), 30); t } }
        val at = LonLat(101.689, 3.138)
        ChargeCheckin.remember(main, ChargeCheckin.Active(9001, "EV Hub Dataran", at, "ccs2"))
        val told = mutableListOf<String>()
        ChargeCheckin.onEnded = { told += it }
        // 290 m north, as 290 / 110 540 degrees of latitude at about 110.54 km per degree, is
        // within the leave distance.
        ChargeCheckin.onFix(main, main.api, LonLat(101.689, 3.138 + 290 / 110_540.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ChargeCheckin.active(main))
        // 310 m north is beyond it, so the session ends, asynchronously, and reports through
        // onEnded.
        ChargeCheckin.onFix(main, main.api, LonLat(101.689, 3.138 + 310 / 110_540.0))
        val end = System.currentTimeMillis() + 15_000
        while (told.isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(main.getString(R.string.ch_left, "EV Hub Dataran")), told)
        assertNull(ChargeCheckin.active(main))
        // The server's check-in for this token is removed too.
        assertNull(synchronized(server) { server.checkins[t] })
    }

    /** The deletion number is the token's SHA-256, first twelve hex digits in groups of four. */
    @Test
    fun deletionNumberOfToken() {
        // SHA-256("abc") = ba7816bf8f01cfea…
        assertEquals("ba78 16bf 8f01", deletionNumberOf("abc"))
    }

    /** New thanks count from the last look, never below zero, and each look is remembered. */
    @Test
    fun newThanksSinceLastLook() {
        val c = main.contribute
        // The first look has nothing stored, so all 3 count as new; looking again at 3 gives 0.
        assertEquals(3, c.newThanks(3))
        assertEquals(0, c.newThanks(3))
        // A lower count gives 0 rather than −2, and it is still remembered, so the next look at 2
        // counts 1 new.
        assertEquals(0, c.newThanks(1))
        assertEquals(1, c.newThanks(2))
    }

    /** The charger card's status line: free or busy bays, full, a queue, when one frees up, and its age. */
    @Test
    fun chargerStatusLine() {
        // A four-point charger with a usual session of 45 minutes; passing points = null drops the
        // bay count.
        fun line(s: ChargerStatus, points: Int? = 4) = app.chargerStatus(
            Charger(1, "C", null, 60.0, "fast", emptyList(), LonLat(101.7, 3.1), null, usualMinutes = 45, points = points, status = s))
        // One of four busy reads "3 of 4 free", and an age of 5 minutes reads "5 min ago".
        assertEquals(StatusText("3 of 4 free · 5 min ago", "partly"), line(ChargerStatus("in_use", 5, null, null, busy = 1)))
        assertEquals(StatusText("All busy · Free in about 40 min (estimate) · 5 min ago", "busy"),
            line(ChargerStatus("in_use", 5, null, null, busyBy = mapOf("CCS2" to 2, "Type 2" to 2))))
        // A given free-in value (10) is shown without "(estimate)", and an age of 0 reads "just
        // now".
        assertEquals(StatusText("Full · Free in about 10 min · just now", "busy"), line(ChargerStatus("in_use", 0, null, 10, full = true)))
        assertEquals(StatusText("2 busy · just now", "partly"), line(ChargerStatus("in_use", 0, null, null, busy = 2), points = null))
        assertEquals(StatusText("Queue of 3 cars · Free in about 0 min (estimate) · 90 min ago", "busy"), line(ChargerStatus("queue", 90, 3, null)))
        assertEquals(StatusText("Blocked by a non-EV · just now", "bad"), line(ChargerStatus("iced", 0, null, null)))
        assertEquals(StatusText("Available · just now", "free"), line(ChargerStatus("available", 0, null, null)))
    }
}
