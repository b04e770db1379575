/*
 * Drives MainActivity under Robolectric against an in-process stub server, tapping through menus
 * and dialogs by their visible text and then checking both the notice bar and what the server
 * recorded. Each test first seeds a GPS fix and builds the activity through launch, then moves
 * forward only through waitFor. waitFor polls while idling the main looper, because server answers
 * arrive on other threads and their UI work is posted back. The server's lists are read only
 * inside synchronized(server). start points the app at this server before any activity is built,
 * and stop clears the static ChargeCheckin.onEnded hook.
 */
package my.alrilix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Contributions from the report button (and the menu's "my contributions" entry) to the stub server. */
@RunWith(RobolectricTestRunner::class)
class ContributeJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: stubs.server.StubServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = stubs.server.start()
        // Every test builds its activity after this, so the app's requests go to this test's stub
        // rather than to one left from an earlier test.
        System.setProperty("api.base", server.url)
        // Marks home setup as done; HomeJobsTest shows that otherwise MainActivity starts
        // HomeSetupActivity instead of the map these jobs need.
        HomeGate.markDone(app)
        // The start's update offer would land on top of these jobs' dialogs whenever the server answers.
        Updates.checked(app)
    }

    @After
    fun stop() { server.stop(); ChargeCheckin.onEnded = null }

    /**
     * Grants fine location, enables GPS and places a 5 m fix stamped now before the activity is
     * built, so the location manager already holds it when MainActivity starts.
     */
    private fun launch(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first run's probe notice is not what these jobs are about.
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    /**
     * Checks the condition first, so one that already holds returns without idling; otherwise it
     * sleeps 50 ms and runs posted main-thread work, failing after 15 s with the label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A dialog that has been dismissed no longer counts, even though Robolectric still reports it
     * as the latest.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Searches depth-first for a visible TextView whose text matches exactly; buttons are
     * TextViews, so they match too. A hidden view hides its whole subtree, and the first match in
     * child order wins.
     */
    private fun find(v: View?, text: String): View? = when {
        v == null || !v.isVisible -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps a list row, button or view showing [text]: in the open dialog first, then on the screen. */
    private fun tap(text: String) {
        // The text may appear as an item in the open AlertDialog's list, anywhere in that dialog's
        // window, or on the main screen.
        waitFor("\"$text\"") {
            val lv = (dialog() as? AlertDialog)?.listView
            lv?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == text } } == true ||
                find(dialog()?.window?.decorView, text) != null || find(main.window.decorView, text) != null
        }
        // List rows are matched by the adapter's item string and clicked by position, with the id
        // equal to the position, so no row view has to be laid out. Otherwise the dialog's views
        // are searched before the screen's, and the !! fails the test if the text vanished after
        // the wait.
        val lv = (dialog() as? AlertDialog)?.listView
        val i = lv?.adapter?.let { a -> (0 until a.count).firstOrNull { a.getItem(it).toString() == text } }
        if (i != null) lv.performItemClick(null, i, i.toLong())
        else (find(dialog()?.window?.decorView, text) ?: find(main.window.decorView, text))!!.performClick()
        // Runs the click's posted work so the next tap sees the dialog it opened.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unlike find, this keeps hidden views too, listed in pre-order, so form fields can be reached
     * by type.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun notice() = main.findViewById<TextView>(R.id.notice).text.toString()
    /**
     * startsWith lets the notice carry extra text after the expected message, such as the photo
     * count in addPlaceWithPinAndQuestions.
     */
    private fun awaitNotice(id: Int, vararg args: Any) = main.getString(id, *args).let { want -> waitFor(want) { notice().startsWith(want) } }
    /**
     * The contributor token saved by the app; the !! fails the test if none has been stored yet.
     */
    private fun token() = app.getSharedPreferences("makan_contributor", 0).getString("token", null)!!

    /** A jam reported at the fix; the own report can't be thanked; check-in, then out on leaving. */
    @Test
    fun reportOnTheRoad() {
        launch(3.1390, 101.6869)
        tap(main.getString(R.string.report))
        tap("Traffic jam")
        awaitNotice(R.string.rep_sent)
        // single also proves the jam was sent once, and "by" matching the saved token shows it
        // went out under this phone's contributor.
        val jam = synchronized(server) { server.events.single { it.getString("category") == "traffic_jam" } }
        assertEquals(token(), jam.getString("by"))

        tap(main.getString(R.string.report))
        // The second report menu offers the user's own jam back with the "still there?" question,
        // and thanking it is answered with thank_own.
        tap("Traffic jam · " + main.getString(R.string.still_q))
        tap(main.getString(R.string.thank))
        awaitNotice(R.string.thank_own)

        tap(main.getString(R.string.report))
        tap(main.getString(R.string.ch_status) + " · EV Hub Dataran")
        tap(main.getString(R.string.ch_im_charging))
        tap(ChargerFields.label("CCS2"))
        tap(main.getString(R.string.ch_minutes, "60"))
        awaitNotice(R.string.ch_checked_in)
        // The stub keys check-ins by token, and 60 is the minutes option tapped just before.
        assertEquals(60, synchronized(server) { server.checkins.getValue(token()).getInt("minutes") })

        // NavService hands every fix to ChargeCheckin: 400 m from the bay ends the session.
        ChargeCheckin.onFix(main, main.api, LonLat(101.689, 3.1416))
        awaitNotice(R.string.ch_left, "EV Hub Dataran")
        assertTrue(synchronized(server) { server.checkins.isEmpty() })
        // The session is gone both on the server and in the app's own record.
        assertNull(ChargeCheckin.active(main))
    }

    /** The report menu waits for a fresh fix and reports there; when none comes it takes the last known one. */
    @Test
    fun reportTakesAFreshFixElseTheLastKnown() {
        launch(3.1390, 101.6869)
        val looper = shadowOf(Looper.getMainLooper())
        val lm = app.getSystemService(LocationManager::class.java)
        // Eleven seconds of looper time pass, so the fix from launch is no longer fresh when the
        // menu opens.
        looper.idleFor(Duration.ofSeconds(11))
        tap(main.getString(R.string.report))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // elapsedRealtimeNanos is set to now as well as time, so this fix counts as fresh.
            latitude = 3.1400; longitude = 101.6880; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        tap("Traffic jam")
        awaitNotice(R.string.rep_sent)
        val jam = synchronized(server) { server.events.single { it.getString("category") == "traffic_jam" } }
        // The jam lands at the new fix (3.1400, 101.6880), not at the launch fix (3.1390,
        // 101.6869).
        assertEquals(listOf(3.1400, 101.6880), listOf(jam.getDouble("lat"), jam.getDouble("lon")))

        looper.idleFor(Duration.ofSeconds(11))
        tap(main.getString(R.string.report))
        // Five seconds pass with no new fix, so the flood falls back to the last known position,
        // which is the same point as the jam.
        looper.idleFor(Duration.ofSeconds(5))
        tap("Flood")
        // No notice is awaited here, so the wait is on the server receiving the flood.
        waitFor("flood") { synchronized(server) { server.events.any { it.getString("category") == "flood" } } }
        val flood = synchronized(server) { server.events.single { it.getString("category") == "flood" } }
        assertEquals(listOf(3.1400, 101.6880), listOf(flood.getDouble("lat"), flood.getDouble("lon")))
        // The phone's own "no fix" answer comes later and is dropped.
        looper.idleFor(Duration.ofSeconds(30))
    }

    /** A charger with a gallery photo, through the form and the pin, asked again as duplicate and far from the road. */
    @Test
    fun addPlaceWithPinAndQuestions() {
        launch(3.1401, 101.6881)
        // The stub's only road runs along latitude 3.1415; the launch fix at 3.1401 lies 0.0014°
        // of latitude, about 155 m, south of it.
        server.load(JSONObject("""{"roads":[{"name":"Jalan Raja","line":[[101.686,3.1415],[101.690,3.1415]]}]}"""))
        tap(main.getString(R.string.report))
        tap(main.getString(R.string.add_place))
        tap(main.getString(R.string.add_kind_place))
        val form = dialog()!!.window!!.decorView
        views(form).filterIsInstance<EditText>().first().setText("Restoran Sri Melayu")
        // The spinner's items are offset by one from Contribute.GROUPS, hence the +1.
        views(form).filterIsInstance<Spinner>().single().setSelection(Contribute.GROUPS.indexOf("ev_charging") + 1)
        // Lets the selection's work run, so the connector checkboxes searched for next exist.
        shadowOf(Looper.getMainLooper()).idle()
        views(form).filterIsInstance<CheckBox>().first { it.text == ChargerFields.label("CCS2") }.isChecked = true
        views(form).filterIsInstance<CheckBox>().first { it.text == main.getString(R.string.f_own) }.isChecked = true
        tap(main.getString(R.string.cf_add_photo))
        tap(main.getString(R.string.cf_gallery))
        val jpeg = File(main.cacheDir, "pick.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The gallery request the activity started is answered with RESULT_OK and the JPEG's file
        // Uri.
        val asked = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        // The address fields fill from the server's knowledge of the spot.
        waitFor("prefill") { views(form).filterIsInstance<EditText>().any { it.text.toString() == "50050" } }
        // The photo chooser was the last dialog: the form's own button is pressed.
        views(form).first { it is TextView && it.text == main.getString(R.string.add_next_map) }.performClick()
        // The add bar being visible means the form has handed over to placing the pin on the map.
        assertTrue(main.findViewById<View>(R.id.add_bar).isVisible)
        tap(main.getString(R.string.add_use_here))
        // The duplicate question is answered "no" and the far-from-road question "yes"; both
        // answers come back as the confirm flags checked below.
        tap(main.getString(R.string.dup_no))
        tap(main.getString(R.string.far_yes))
        awaitNotice(R.string.added_public)
        assertTrue(notice(), notice().endsWith(main.getString(R.string.added_photos, 1)))
        val p = synchronized(server) { server.places.last() }
        assertTrue(p.getBoolean("confirm_not_duplicate") && p.getBoolean("confirm_far_from_road"))
        assertEquals("CCS2", p.getJSONObject("ev").getJSONArray("connectors").getJSONObject(0).getString("type"))
        assertEquals("50050", p.getString("postcode"))
        // Photos are stored by place id, one per upload.
        assertEquals(1, synchronized(server) { server.photos.getValue(p.getLong("id")).size })
        assertTrue(!main.findViewById<View>(R.id.add_bar).isVisible)
    }

    /** One of my places named (the current name is refused first) and tagged. */
    @Test
    fun nameAndFoodTags() {
        launch(3.1390, 101.6869)
        // A block that just returns the token makes sure a contributor exists, and yields the
        // token so the place below can be credited to it.
        val t = runBlocking { main.contribute.asContributor { it } }
        synchronized(server) {
            // Credited to this token through "by", the place appears among my contributions.
            server.places += JSONObject().put("id", 900).put("ref", "p900").put("name", "Warung Saya").put("grp", "food")
                .put("lon", 101.687).put("lat", 3.139).put("by", t)
        }
        main.showMyContributions()
        tap("Warung Saya")
        tap(main.getString(R.string.add_name))
        val name = views(dialog()!!.window!!.decorView).filterIsInstance<EditText>().single()
        name.setText("Warung Saya")
        tap(main.getString(R.string.submit))
        // The server refuses the current name with same_as_current, and SuggestNameJob keeps the
        // dialog open with the error, so the same field can be edited again.
        waitFor("error") { find(dialog()?.window?.decorView, main.getString(R.string.en_same_as_current)) != null }
        name.setText("Warung Kita")
        tap(main.getString(R.string.submit))
        awaitNotice(R.string.name_public)
        assertEquals("Warung Kita", synchronized(server) { server.names.single().getString("name") })

        main.showMyContributions()
        tap("Warung Saya")
        tap(main.getString(R.string.ft_open))
        tap(FoodTagText.label(main, "halal"))
        tap(main.getString(R.string.submit))
        // The 1 is the single tag chosen.
        awaitNotice(R.string.ft_thanks, 1)
        // Tags are stored by place ref, then by contributor token.
        val mine = synchronized(server) { server.tags.getValue("p900").getValue(t) }
        assertEquals("[\"halal\"]", mine.getJSONArray("tags").toString())
    }

    /** Thanks from another driver show once as new, with the deletion number. */
    @Test
    fun myContributionsShowNewThanks() {
        launch(3.1390, 101.6869)
        tap(main.getString(R.string.report))
        tap("Flood")
        awaitNotice(R.string.rep_sent)
        val id = synchronized(server) { server.events.single { it.getString("category") == "flood" }.getLong("id") }
        // A second contributor with its own Api thanks the flood, since thanking one's own report
        // is refused.
        runBlocking { val other = Api(server.url); other.thank(other.createContributor(), id) }

        val seen = { main.getString(R.string.new_thanks, "1") }
        main.showMyContributions()
        waitFor("contributions") { find(dialog()?.window?.decorView, seen()) != null }
        assertNotNull(find(dialog()!!.window!!.decorView, main.getString(R.string.contrib_deletion, deletionNumberOf(token()))))
        dialog()!!.dismiss()
        main.showMyContributions()
        waitFor("contributions again") { dialog() != null }
        // The second look shows no new thanks, because newThanks remembers the count from the
        // first look.
        assertNull(find(dialog()!!.window!!.decorView, seen()))
    }
}
