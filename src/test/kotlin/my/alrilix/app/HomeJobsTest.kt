package my.alrilix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home setup and editing the home through the app, against the in-process stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = stubs.server.start()

    @Before fun setUp() { System.setProperty("api.base", server.url) }
    @After fun tearDown() = server.stop()

    /** Home setup from a link with location on: tips, the pin on a roof (refused below zoom 17), the form, a postcode
     *  the server refuses, the save, then the main screen opens the link. */
    @Test
    fun setupSavesHomeAndOpensTheInterruptedLink() {
        grantLocation()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("geo:3.139,101.6869"))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val setup = Robolectric.buildActivity(HomeSetupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("tips with skip") { "Skip" in texts(setup) }
        tap(setup, "Start")
        val roof = setup.findViewById<TextView>(R.id.home_roof)
        waitFor("on the roof") { roof.text == setup.getString(R.string.home_on_roof) }
        tap(setup, "−"); tap(setup, "−")
        waitFor("zoom hint") { roof.text == setup.getString(R.string.home_pin_zoom) }
        tap(setup, "This is my home")
        // Refused: the camera flies back in instead of opening the form.
        waitFor("back on the roof") { roof.text == setup.getString(R.string.home_on_roof) }
        assertTrue("Save home" !in texts(setup))
        tap(setup, "This is my home")
        waitFor("form") { "Save home" in texts(setup) }

        val form = views(setup.findViewById(R.id.home_page_body))
        val state = form.filterIsInstance<Spinner>().single()
        assertEquals("Kuala Lumpur", state.selectedItem)
        val street = form.filterIsInstance<AutoCompleteTextView>()[1]
        val (number, postcode) = form.filter { it is EditText && it !is AutoCompleteTextView }.map { it as EditText }
        assertEquals("50050", postcode.text.toString())
        street.setText("Jalan Raja"); number.setText("12")
        // A Selangor postcode moves the state picker, and the server refuses it here.
        postcode.setText("40000")
        assertEquals("Selangor", state.selectedItem)
        assertTrue("Shah Alam, Selangor" in texts(setup))
        tap(setup, "Save home")
        waitFor("refusal") { setup.getString(R.string.home_err_postcode) in texts(setup) }
        postcode.setText("50000")
        assertEquals("Kuala Lumpur", state.selectedItem)
        tap(setup, "Save home")
        waitFor("saved") { setup.isFinishing }

        val home = synchronized(server) { server.homes.values.single() }
        assertEquals(listOf("Kuala Lumpur", "Jalan Raja", "12", "50000", "roof"),
            listOf("state", "street", "number", "postcode", "level").map(home::getString))
        assertEquals("12, Jalan Raja", Saved(app).home?.detail)
        assertTrue(HomeGate.canOpen(app))
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("geo:3.139,101.6869", next.dataString)
        waitFor("funnel") { sent(setup, "location", "tips", "pin", "form", "fail:bad_postcode", "saved") }
    }

    /** Home setup's location page: a denial keeps it (and is counted), the next tap opens the app's settings, the
     *  grant there moves on to the tips, and "Skip" opens the app because the server's gate mode is skippable. */
    @Test
    fun locationDeniedThenGrantedThenSkipped() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Robolectric.buildActivity(HomeSetupActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val setup = screen.get()
        tap(setup, "Allow location")
        val ask = shadowOf(setup).lastRequestedPermission
        setup.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(listOf("Location", "Allow location").all { it in texts(setup) })
        waitFor("denial counted") { sent(setup, "location", "location_denied") }

        tap(setup, "Allow location")
        assertTrue(generateSequence { shadowOf(setup).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        grantLocation()
        screen.pause().resume()
        waitFor("tips with skip") { "Skip" in texts(setup) }
        tap(setup, "Skip")
        assertTrue(HomeGate.canOpen(app))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        waitFor("skip counted") { sent(setup, "tips", "skipped") }
    }

    /** The home's edit (the menu's intent): the pin starts on the saved home, not the fix, the form holds the old
     *  address, and the save replaces the home and closes without funnel steps. */
    @Test
    fun editStartsAtSavedHomeWithOldAddress() {
        grantLocation()
        HomeGate.markDone(app)
        Saved(app).home = SavedPlace("Home", LonLat(101.6879, 3.1389), detail = "7, Jalan Raja, Dataran Merdeka")
        val edit = Intent(app, HomeSetupActivity::class.java).putExtra(HomeSetupActivity.EXTRA_EDIT, true)
            .putExtra(HomeSetupActivity.EXTRA_OLD, arrayOf(null, "Dataran Merdeka", "Jalan Raja", "7", null))
        val setup = Robolectric.buildActivity(HomeSetupActivity::class.java, edit).setup().get()
        assertTrue("Skip" !in texts(setup))
        tap(setup, "Start")
        val roof = setup.findViewById<TextView>(R.id.home_roof)
        waitFor("on the roof") { roof.text == setup.getString(R.string.home_on_roof) }
        // Back to the pin while the choices load (the server busy): that late answer adds no form.
        synchronized(server) { tap(setup, "This is my home"); setup.onBackPressedDispatcher.onBackPressed() }
        tap(setup, "This is my home")
        waitFor("form") { texts(setup).let { "Save home" in it && setup.getString(R.string.home_pin_locating) !in it } }
        assertEquals(1, texts(setup).count { it == "Save home" })
        val fields = views(setup.findViewById(R.id.home_page_body)).filterIsInstance<EditText>().map { it.text.toString() }
        assertEquals(listOf("Dataran Merdeka", "Jalan Raja", "7", "50050"), fields)
        tap(setup, "Save home")
        waitFor("saved") { setup.isFinishing }
        val home = synchronized(server) { server.homes.values.single() }
        assertEquals(101.6879, home.getDouble("lon"), 1e-4)
        assertEquals("7, Jalan Raja, Dataran Merdeka", Saved(app).home?.detail)
        assertTrue(synchronized(server) { server.funnel.isEmpty() })
    }

    /** What the phone does when the user allows location: the grant, location on and a fix in central KL (on building b1). */
    private fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 3.1390; longitude = 101.6869; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Whether the server holds these funnel steps and the phone's queue is empty (so no send is still waiting
     *  for its answer, which would keep Funnel's one-send flag set for the next test); else flushes again, as the
     *  app's next step would. */
    private fun sent(a: HomeSetupActivity, vararg steps: String): Boolean =
        (synchronized(server) { server.funnel.map { it.getString("step") } }.containsAll(steps.toList()) &&
            a.getSharedPreferences("makan_funnel", 0).getStringSet("pending", null).isNullOrEmpty())
            .also { if (!it) Funnel.flush(a, a.api, a.lifecycleScope) }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(a: Activity) = views(a.window.decorView).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(a: Activity, text: String) {
        views(a.window.decorView).filter { it.isShown }.filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
