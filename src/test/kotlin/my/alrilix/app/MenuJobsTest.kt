/*
 * Drives MainActivity through its menu dialogs in Robolectric against a stub HTTP server whose URL
 * replaces api.base before each test. Each test launches the activity, answers the probe notice,
 * and then opens the menu and taps dialog rows found by their visible text. Work the app does off
 * the main thread is awaited by polling while running the main looper, so posted results reach the
 * UI. Server state is read under the server's lock, and process-wide settings (locale, voice
 * level, system property) are reset so tests don't leak into each other.
 */
package my.alrilix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** The menu button's rows and the home rows, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own started server, stopped in
     * tearDown.
     */
    private val server = stubs.server.start()

    @Before fun setUp() { System.setProperty("api.base", server.url); HomeGate.markDone(app) }
    // NavSession is process-wide: put the level back for the tests that run after these.
    @After fun tearDown() { server.stop(); System.clearProperty("api.base"); NavSession.voiceLevel = VoiceLevel.NORMAL }

    /** Launches the map screen and answers the first-run probe notice. */
    private fun launch(agree: Boolean = false, checked: Boolean = true): MainActivity {
        // Marks the update check done so no start-up offer covers the notice; the update test
        // passes false to get that offer.
        if (checked) Updates.checked(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Declines by default; pass agree to switch probe sharing on.
        tap(if (agree) "Agree" else "Don't agree")
        return a
    }

    /**
     * Runs everything queued on the main looper, which Robolectric keeps paused until told.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 50 ms for up to 15 s, running the looper each time so results posted from
        // other threads can land.
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(50); idle() }
    }

    /**
     * Depth-first walk over a view and all its descendants, parent first.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun find(v: View, text: String): View? = views(v).firstOrNull { it is TextView && it.text.toString() == text }

    /**
     * Matches AlertDialog list rows by their adapter item's text; gives null for other dialogs.
     */
    private fun itemOf(d: Dialog, text: String): Int? =
        (d as? AlertDialog)?.listView?.adapter?.let { ad -> (0 until ad.count).firstOrNull { ad.getItem(it).toString() == text } }

    /** The newest dialog on screen that shows [text]. */
    private fun shown(text: String): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && (find(it.window!!.decorView, text) != null || itemOf(it, text) != null) }

    /** Taps what a dialog shows as [text]: a button, a menu row or a list item. */
    private fun tap(text: String) {
        val d = shown(text) ?: throw AssertionError("no dialog shows \"$text\"")
        val item = itemOf(d, text)
        // List rows react to item clicks on the ListView, not to view clicks.
        if (item != null) (d as AlertDialog).listView.performItemClick(null, item, item.toLong())
        else {
            // The first view with this text that is, or sits in, something clickable (titles aren't).
            views(d.window!!.decorView).filter { it is TextView && it.text.toString() == text }
                .firstNotNullOf { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } }.performClick()
        }
        idle()
    }

    /**
     * Opens the menu dialog, runs the looper so it shows, then taps the row.
     */
    private fun menu(a: MainActivity, row: String) { a.findViewById<View>(R.id.menu).performClick(); idle(); tap(row) }

    /** The home row edits in the setup screen with the old address, or deletes it on the server. */
    @Test
    fun homeRowEditsAndDeletes() {
        val a = launch()
        // The block returns the contributor token, so the server's record can be looked up after
        // the delete.
        val token = runBlocking { a.contribute.asContributor { t -> a.api.saveHome(t, "Selangor", "Taman Mawar", "Jalan Mawar 3", "12", "47300", LonLat(101.6, 3.1), 5f); t } }
        a.saved.home = SavedPlace("Home", LonLat(101.6, 3.1), detail = "12, Jalan Mawar 3, Taman Mawar")
        menu(a, "Home"); tap("Edit home")
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(HomeSetupActivity::class.java.name, edit.component?.className)
        assertTrue(edit.getBooleanExtra(HomeSetupActivity.EXTRA_EDIT, false))
        // The old address comes from the local detail text, split and reversed. State and
        // postcode, which the server has but the detail lacks, come through as null.
        assertEquals(listOf(null, "Taman Mawar", "Jalan Mawar 3", "12", null), edit.getStringArrayExtra(HomeSetupActivity.EXTRA_OLD)!!.toList())

        // The second tap confirms in the follow-up dialog.
        menu(a, "Home"); tap("Delete home"); tap("Delete home")
        waitFor("home deleted") { a.saved.home == null }
        // The stub server changes its maps on its own threads, hence the lock.
        assertFalse(synchronized(server) { server.homes.containsKey(token) })
    }

    /** The menu's settings rows change what the app keeps and open the existing pieces. */
    @Test
    fun menuRowsChangeSettings() {
        val a = launch()
        menu(a, "Map colours"); tap("Night")
        assertEquals(MapTheme.NIGHT, a.saved.getMapTheme())
        // This row toggles straight away with no dialog; history starts on.
        menu(a, "Keep history")
        assertFalse(a.saved.keepHistory)
        menu(a, "Sponsored")
        assertFalse(a.saved.getShowSponsored())
        menu(a, "How much to speak"); tap("Alerts only")
        assertEquals(VoiceLevel.ALERTS, NavSession.voiceLevel)
        menu(a, "Voice language"); tap("Cantonese")
        assertEquals("yue", a.saved.getVoiceLang())
        menu(a, "Language"); tap("Bahasa Melayu")
        assertEquals("ms", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Puts the app locale back so later tests run in English.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
        menu(a, "My car"); tap("🚗 Car"); tap("OK")
        assertEquals("Car saved", a.findViewById<TextView>(R.id.notice).text.toString())
        menu(a, "Default navigation app"); tap("Set now")
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra(DefaultNav.EXTRA_TEST, false))
        // Holding the version line edits the sponsor preview code.
        a.findViewById<View>(R.id.menu).performClick(); idle()
        // The version line's text must match the build's version name.
        find(shown("v0.2.27")!!.window!!.decorView, "v0.2.27")!!.performLongClick(); idle()
        (views(shown("Sponsor preview")!!.window!!.decorView).first { it is android.widget.EditText } as TextView).text = "PREVIEW1"
        tap("OK")
        assertEquals("PREVIEW1", a.saved.adsPreview)
    }

    /** A petrol car turns the EV layer's default off, so the next start shows the map without it. */
    @Test
    fun petrolCarStartsWithoutTheEvLayer() {
        val a = launch()
        // With no vehicle saved, the EV layer starts on.
        assertTrue(a.findViewById<View>(R.id.layer_ev).isSelected)
        menu(a, "My car"); tap("Petrol")
        assertEquals("petrol", a.saved.getVehicle())
        // A second launch reads the saved vehicle afresh.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(b.findViewById<View>(R.id.layer_ev).isSelected)
    }

    /** With street names set to "None", a cue naming a street goes out whole, in the cue's own voice. */
    @Test
    fun nameVoiceNoneReadsStreetsInTheCuesVoice() {
        val a = launch()
        // English must be known as available, and init must report success, before the engine will
        // speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        menu(a, "Say street names"); tap("None")
        val to = LonLat(101.72, 3.105)
        val route = runBlocking { a.api.route(LonLat(101.72, 3.16), to, "en", null) }.routes.first()
        NavSession.start(a, a.api, route, to, "Sungai Besi", "en")
        for (m in listOf(0, 500, 1000)) NavSession.onLocation(Location("gps").apply {
            // 111 195 m per degree of latitude, so the fixes step 500 m south each time, 50 s
            // apart (m × 0.1 s).
            longitude = 101.72; latitude = 3.16 - m / 111_195.0
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + m * 100_000_000L
        })
        idle()
        NavSession.stop()
        val last = tts.spokenTextList.last()
        // The street name stays inside the cue's sentence rather than being split into its own
        // utterance.
        assertTrue(last, last.endsWith("In 500 metres, continue onto Lebuhraya SMART"))
        assertEquals(Locale.ENGLISH, tts.currentLanguage)
    }

    /** A code uploads the sealed prefs; a scanned code restores them; delete removes the copy. */
    @Test
    fun phoneTransferCreatesRestoresAndDeletes() {
        val a = launch()
        a.saved.setVehicle("car")
        menu(a, "Change phone"); tap("Make a recovery code")
        waitFor("backup uploaded") { synchronized(server) { server.backups.size == 1 } }
        waitFor("code screen") { shown("Delete copy") != null }
        // The code is kept only in the transfer preferences, which the backup leaves out.
        val code = app.getSharedPreferences("makan_transfer", 0).getString("code", null)!!

        // Changed after the backup, so the restore has to bring back "car".
        a.saved.setVehicle("lorry")
        tap("Restore from old phone"); tap("Scan QR code")
        val scan = shadowOf(a).nextStartedActivityForResult
        // Feeds the scanner result as the prefixed, formatted code a QR would hold.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, Transfer.QR_PREFIX + Transfer.pretty(code)))
        waitFor("restore asks") { shown("Restore") != null }
        tap("Restore")
        assertEquals("car", Saved(app).getVehicle())

        // A fresh activity, so deleting works without the screen that made the code.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menu(b, "Change phone"); tap("Delete copy"); tap("Delete copy")
        waitFor("code dropped") { app.getSharedPreferences("makan_transfer", 0).getString("code", null) == null }
        assertTrue(synchronized(server) { server.backups.isEmpty() })
    }

    /** With consent a trip's trimmed fixes reach the server; privacy revokes and deletes them. */
    @Test
    fun speedProbeSendsTrimmedTripAndDeletes() {
        val a = launch(agree = true)
        val from = LonLat(101.60, 3.10); val to = LonLat(101.62, 3.10)
        val route = runBlocking { a.api.route(from, to, "en", null) }.routes.first()
        NavSession.start(a, a.api, route, to, "There", "en")
        waitFor("probe session") { Probe.credential != null }
        val t0 = System.currentTimeMillis()
        // 45 fixes, each 0.0005° east (about 55.6 m at this latitude) and 3.7 s apart, about 15
        // m/s, matching the given speed; about 2.4 km in all.
        for (i in 0..44) {
            NavSession.onLocation(Location("gps").apply {
                longitude = 101.60 + i * 0.0005; latitude = 3.10; accuracy = 5f; speed = 15f
                time = t0 + i * 3_700L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + i * 3_700_000_000L
            })
        }
        NavSession.stop()
        waitFor("batch") { synchronized(server) { server.sessions.values.any { it.points.isNotEmpty() } } }
        val pts = synchronized(server) { server.sessions.values.first().points.map { it.getDouble("lon") } }
        // The first and last 300 m of the trip stay on the phone.
        assertTrue(pts.toString(), pts.min() > 101.6025 && pts.max() < 101.6195)

        menu(a, "Anonymous traffic sharing"); tap("Stop and delete my recent contributions")
        waitFor("deleted") { synchronized(server) { server.sessions.isEmpty() } }
        // Revoking records one consent of false for the session.
        assertEquals(listOf(false), synchronized(server) { server.consents.values.toList() })
        assertFalse(Probe.enabled(a))
    }

    /** The start checks for updates when due; "later" snoozes; the menu checks anyway. */
    @Test
    fun updateCheckOnStartAndFromMenu() {
        val a = launch(checked = false)
        waitFor("update offered") { shown("Version 0.2.28 is available") != null }
        // "Later" snoozes this version: the check is no longer due, and the same version isn't
        // offered again.
        tap("Later")
        assertFalse(Updates.due(a))
        assertFalse(Updates.offer(a, Updates.Latest(30, "0.2.28", "")))
        // The menu check ignores the snooze.
        a.findViewById<View>(R.id.menu).performClick(); idle(); tap("⟳  Check for updates")
        waitFor("manual offer") { shown("Update") != null }
        tap("Update")
        assertEquals("https://updates.example/download/", shadowOf(a).nextStartedActivity.dataString)
    }
}
