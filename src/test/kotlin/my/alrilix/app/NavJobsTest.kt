package my.alrilix.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** Routes and navigation from the map screen: routes from the stub server, fixes from the location manager,
 *  words read back from the speech engine. The route is 1.2 km due north. */
@RunWith(RobolectricTestRunner::class)
class NavJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = stubs.server.start()
    private val lm = app.getSystemService(LocationManager::class.java)
    private lateinit var main: MainActivity

    @Before fun setUp() {
        System.setProperty("api.base", server.url)
        HomeGate.markDone(app); Updates.checked(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        // NavSession drops the opening line as a repeat of the last words ("" at first) within 10 s
        // of them; it keeps them across trips, so each test starts an hour after any before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++started))
    }

    companion object { private var started = 0L }

    @After fun tearDown() { NavSession.stop(); server.stop(); System.clearProperty("api.base") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) { if (cond()) return; Thread.sleep(50); idle() }
        assertTrue("timed out: $what", cond())
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        tap("Don't agree")
        // The phone's speech engine comes up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        fix(3.1390, 101.6869)
    }

    private fun find(v: View, text: String): View? = when {
        !v.isVisible -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view showing [text] in the newest open dialog that has it, else on the screen. */
    private fun tap(text: String) {
        val v = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
            .firstNotNullOfOrNull { d -> d.window?.decorView?.let { find(it, text) } }
            ?: find(main.window.decorView, text)
        // A sheet's tile takes the click on the row around its label.
        if (v != null) generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() else assertTrue("nothing shows \"$text\"", text == "Don't agree")
        idle()
    }

    /** A GPS fix [gapS] seconds after the last one. */
    private fun fix(lat: Double, lon: Double, speed: Float? = null, gapS: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(gapS))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speed?.let { this.speed = it; bearing = 0f }
        })
        idle()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = main.findViewById<View>(id).isVisible
    private fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    private val toMenara = Intent(Intent.ACTION_VIEW, Uri.parse("geo:3.15,101.6869?q=3.15,101.6869(Menara)"))

    /** From a shared geo: link through the point sheet to the route card. */
    private fun planToMenara() {
        launch(toMenara)
        tap("Go here")
        waitFor("route card") { shown(R.id.route_card) }
    }

    /** Starts the trip and the foreground service the app asked for. */
    private fun navigate(): NavService {
        planToMenara()
        return startTrip()
    }

    private fun startTrip(): NavService {
        tap(main.getString(R.string.start_in, "10"))
        val started = shadowOf(app).nextStartedService
        assertEquals(NavService::class.java.name, started.component?.className)
        return Robolectric.buildService(NavService::class.java, started).create().startCommand(0, 1).get()
            .also { idle() }
    }

    /** "go" on a shared point fetches the route and shows its card, which counts down to the start. */
    @Test fun goShowsTheRouteCard() {
        planToMenara()
        assertTrue(text(R.id.route_summary), text(R.id.route_summary).endsWith("1.2 km"))
        assertEquals("1. ↑ Head north\n2. ⚑ You have arrived", text(R.id.route_steps))
        assertEquals(1, main.findViewById<ViewGroup>(R.id.route_choices).childCount)
        // Untouched, the trip starts by itself when the countdown ends.
        assertEquals(main.getString(R.string.start_in, "10"), text(R.id.route_start))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(NavSession.active)
        assertFalse(shown(R.id.route_card))
    }

    /** Cues along the route, a reroute off it, arrival, end. */
    @Test fun navigatesReroutesAndArrives() {
        navigate()
        waitFor("opening line") { spoken().firstOrNull()?.startsWith("Starting navigation.") == true }
        assertTrue(shown(R.id.nav_banner))

        fix(3.1490, 101.6869)
        assertEquals("You have arrived", text(R.id.nav_instruction))
        assertEquals("100 metres", text(R.id.nav_distance))
        assertEquals("In 100 metres, you have arrived", spoken().last())

        fix(3.1490, 101.6905) // 400 m east of the road
        waitFor("reroute") { NavSession.state.value?.let { it.routeVersion == 2 && !it.rerouting } == true }
        assertEquals(LonLat(101.6905, 3.149), NavSession.state.value!!.line.points.first())

        fix(3.1500, 101.6869)
        assertTrue(shown(R.id.nav_arrive))
        assertEquals("You have arrived", spoken().last())

        tap("End"); tap("End")
        assertFalse(NavSession.active)
        assertFalse(shown(R.id.nav_banner))
        // A start command that comes after the end still goes foreground once, as the system demands, then stops.
        val late = Robolectric.buildService(NavService::class.java, Intent(app, NavService::class.java)).create().startCommand(0, 2).get()
        assertTrue(shadowOf(late).lastForegroundNotification != null && shadowOf(late).isStoppedBySelf)
    }

    /** The banner's arrow for a right U-turn starts up on the left and comes back down on the right. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun rightUTurnArrowComesBackOnTheRight() {
        val arrow = ManeuverArrow.bitmap(12, 100, Color.BLACK)!!
        // At the foot only the shaft it starts from shows; the arrowhead's tip ends higher up.
        assertTrue(arrow.getPixel(30, 92) != 0 && arrow.getPixel(70, 92) == 0)
    }

    private val toSungaiBesi = Intent(Intent.ACTION_VIEW, Uri.parse("geo:3.105,101.72?q=3.105,101.72(Sungai Besi)"))

    /** From the seeded Jalan Tun Razak south through the SMART toll and tunnel (stubs/server/seed.json). */
    private fun planOnSeededRoads() {
        launch(toSungaiBesi)
        fix(3.16, 101.72)
        tap("Go here")
        waitFor("route card") { shown(R.id.route_card) }
    }

    /** Fixes every 50 m south from the start, the [k]th ones. */
    private fun driveSouth(k: IntRange) = k.forEach { fix(3.16 - it * 50 / 111_195.0, 101.72) }

    /** Route and navigation on the seeded roads: via and toll fare on the card; limits, lanes and exit sign on the way; the cues spoken. */
    @Test fun seededRouteShowsAndSpeaksWhatItsRoadsHold() {
        planOnSeededRoads()
        assertEquals("Via Lebuhraya SMART · Toll RM 2.00", text(R.id.route_flags))
        startTrip()
        driveSouth(0..27)
        assertEquals(60, NavSession.state.value!!.limitKmh)
        assertEquals("↰  ↑  ↑", text(R.id.nav_lanes))
        assertEquals(listOf("EXIT 222", "Sungai Besi\nSeremban"), listOf(text(R.id.nav_exit_no), text(R.id.nav_exit_to)))
        driveSouth(28..72)
        assertEquals(60, NavSession.state.value!!.limitKmh)
        val said = spoken().joinToString(" ").replace(" ,", ",")
        listOf("In 150 metres, continue onto Lebuhraya SMART, use the right lane", "Toll plaza in 500 metres",
            "Speed limit drops to 60 in 500 metres", "Entering a tunnel.", "1.6 km, continue onto Jalan Sungai Besi",
            "In 2 km, Cheras is under a thunderstorm warning").forEach { assertTrue("\"$it\" in: $said", it in said) }
        // Schools are only told of in school hours.
        assertEquals(PointWatch.schoolHours(), "School zone ahead" in said)
    }

    /** With "Avoid tolls" on in the menu the route goes around the plaza, and the card says so. */
    @Test fun avoidTollsGoesAroundThePlaza() {
        launch(toSungaiBesi)
        main.findViewById<View>(R.id.menu).performClick(); idle()
        tap("Avoid tolls")
        fix(3.16, 101.72)
        tap("Go here")
        waitFor("route card") { shown(R.id.route_card) }
        assertEquals("Via Jalan Sungai Besi · Toll plazas avoided: 1", text(R.id.route_flags))
        assertTrue(main.navUi.result!!.routes[0].points.minOf { distanceM(it, LonLat(101.72, 3.14021)) } > 250)
    }

    /** The sound button steps down to off, which silences cues; a voice without clips is flagged. */
    @Test fun soundOffSilencesAndMissingVoiceIsFlagged() {
        navigate()
        waitFor("opening line") { spoken().isNotEmpty() }
        repeat(3) { main.findViewById<View>(R.id.nav_sound).performClick() }
        assertEquals(VoiceLevel.OFF, NavSession.voiceLevel)
        val before = spoken().size
        fix(3.1490, 101.6869)
        assertEquals(before, spoken().size)
        main.findViewById<View>(R.id.nav_sound).performClick()
        assertEquals(VoiceLevel.NORMAL, NavSession.voiceLevel)

        assertFalse(shown(R.id.nav_voice))
        NavSession.changeVoice(main, "hak")
        idle()
        assertTrue(shown(R.id.nav_voice))
    }

    /** Without a route, a road event ahead is spoken and the speed shown. */
    @Test fun warnsOfHazardAheadWithoutRoute() {
        launch()
        fix(3.1340, 101.6870, speed = 15f, gapS = 1)
        waitFor("events loaded") { main.navUi.hazards.isNotEmpty() }
        fix(3.1360, 101.6870, speed = 15f, gapS = 15)
        assertEquals("Accident in 400 metres", spoken().last())
        assertTrue(shown(R.id.speedometer))
    }

    /** A sent share link opens its point and shares it again; a trip is shared live. */
    @Test fun sharesPointsAndTrips() {
        val link = ShareLink.url(LonLat(101.6869, 3.15), "Menara KL")
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See $link"))
        tap("Share"); tap("Copy link")
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        navigate()
        tap("Share trip")
        // The server holds the share before the app has read its answer; progress starts after that.
        waitFor("trip share") { TripShare.active }
        val trip = synchronized(server) { server.trips.values.single() }
        assertEquals("Menara", trip.getString("dest_name"))
        fix(3.1450, 101.6869)
        waitFor("progress") { synchronized(server) { trip.has("pos") } }
        tap("End"); tap("End")
        waitFor("share ended") { synchronized(server) { !trip.getBoolean("live") } }
    }

    private fun inDialog(text: String) = ShadowDialog.getShownDialogs().any { d -> d.isShowing && d.window?.decorView?.let { find(it, text) } != null }

    /** A shared trip, the friend's side: the share's link shows where the friend is and when they arrive, fresh until it ends. */
    @Test fun followsAFriendsTrip() {
        val owner = Api(server.url)
        val link = runBlocking { owner.startTripShare("Menara", LonLat(101.6869, 3.15), 600).also {
            owner.updateTripShare(it, LonLat(101.6869, 3.14), 1100.0, 300, false) } }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        waitFor("the friend's trip") { inDialog("Menara") && inDialog(main.getString(R.string.friend_going)) }
        assertTrue(inDialog(main.getString(R.string.friend_arrive, "5 min") + " · 1.1 km"))
        val friend = { main.map!!.queryRenderedFeatures(RectF(-1e6f, -1e6f, 1e6f, 1e6f), "friend").map { it.geometry() as Point } }
        waitFor("the friend's pin") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); friend().isNotEmpty() }
        assertEquals(listOf(3.14), friend().map { it.latitude() })

        runBlocking { owner.updateTripShare(link, LonLat(101.6869, 3.145), 550.0, 120, false) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the update") { inDialog(main.getString(R.string.friend_arrive, "2 min") + " · 550 metres") }
        assertEquals(listOf(3.145), friend().map { it.latitude() })
        runBlocking { owner.endTripShare(link) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the end") { inDialog(main.getString(R.string.friend_ended)) }

        tap(main.getString(R.string.friend_go))
        waitFor("route card") { shown(R.id.route_card) }
        assertEquals(LonLat(101.6869, 3.145), main.destination!!.at)
        assertTrue(friend().isEmpty())
    }

    /** A trip link the server doesn't know says so; "stop following" closes it. */
    @Test fun unknownTripLinkSaysItCantBeFound() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Follow me: https://share.example/t/nosuch"))
        waitFor("not found") { inDialog(main.getString(R.string.friend_missing)) }
        tap(main.getString(R.string.friend_stop))
        assertFalse(inDialog(main.getString(R.string.friend_missing)))
    }

    /** A shared geo: query lists the server's results; going to one confirms the arrival there. */
    @Test fun sharedQueryFindsAPlaceWhoseArrivalIsConfirmed() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=kedai%20kopi")))
        val results = main.findViewById<ViewGroup>(R.id.results)
        waitFor("results") { (0 until results.childCount).any { (results.getChildAt(it) as TextView).text.startsWith("Kedai Kopi Lama\n") } }
        (0 until results.childCount).map { results.getChildAt(it) }.first { (it as TextView).text.startsWith("Kedai Kopi Lama") }.performClick()
        tap("Go here")
        waitFor("route card") { shown(R.id.route_card) }
        startTrip()
        val id = main.destination!!.resultId!!
        fix(3.1440, 101.6950)
        assertTrue(shown(R.id.nav_arrive))
        waitFor("arrival") { synchronized(server) { server.arrivals.any { it.getLong("result_id") == id } } }
    }
}
