/*
 * Drives MainActivity under Robolectric against a stub server, checking both sides of the
 * home-setup gate. Each test first points the app at the server through the "api.base" system
 * property. With the gate closed, MainActivity finishes and forwards its launch intent, nested in
 * the HomeSetupActivity intent. With the gate marked done, the map stays up, and the probe notice
 * and the exit confirmation are answered by tapping dialog buttons. The main looper is idled after
 * each tap so that posted work runs.
 */
package my.alrilix.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Each test instance starts its own stub server, and tearDown stops it.
     */
    private val server = stubs.server.start()

    /**
     * Set before any activity is built, so the app's API calls reach the stub.
     */
    @Before fun setUp() { System.setProperty("api.base", server.url) }
    @After fun tearDown() = server.stop()

    /** With the gate closed the launch goes to the home setup, on its location page. */
    @Test
    fun closedGateOpensHomeSetupOnLocationPage() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("geo:3.1,101.7"))
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(HomeSetupActivity::class.java.name, next.component?.className)
        // The original launch intent travels as a Parcelable extra, so its geo data must arrive
        // unchanged.
        val carried = next.getParcelableExtra<Intent>(HomeSetupActivity.EXTRA_NEXT)!!
        assertEquals("geo:3.1,101.7", carried.dataString)

        // The setup screen is built from the exact intent MainActivity started.
        val setup = Robolectric.buildActivity(HomeSetupActivity::class.java, next).setup().get()
        val body = setup.findViewById<android.view.ViewGroup>(R.id.home_page_body)
        val texts = (0 until body.childCount).mapNotNull { (body.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), setup.getString(R.string.home_gps_title) in texts)
    }

    /** With the gate open the map shows, the first run asks the probe notice once, and back asks before closing. */
    @Test
    fun openGateShowsMapNoticeAndExitConfirm() {
        // Marking the gate done before the build is what keeps MainActivity from finishing.
        HomeGate.markDone(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main looper's pending posts, so dialogs shown after setup are on screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        assertNotNull(main.findViewById<android.view.View>(R.id.map))
        // The update check may put its own dialog on top: find each by its message.
        fun dialog(msg: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == msg }
        // The negative button: afterwards needsNotice must be false, so declining still counts as
        // answered.
        dialog(Probe.text("body", main.lang())).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Probe.needsNotice(main))

        // Back goes through the dispatcher, so the activity's callback shows the confirmation
        // instead of closing at once.
        main.onBackPressedDispatcher.onBackPressed()
        dialog(main.getString(R.string.exit_confirm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }
}
