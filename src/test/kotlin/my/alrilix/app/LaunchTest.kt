package my.alrilix.app

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /** Job 1: with the gate closed the launch goes to the home setup, on its location page. */
    @Test
    fun closedGateOpensHomeSetupOnLocationPage() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("geo:3.1,101.7"))
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(HomeSetupActivity::class.java.name, next.component?.className)
        val carried = next.getParcelableExtra<Intent>(HomeSetupActivity.EXTRA_NEXT)!!
        assertEquals("geo:3.1,101.7", carried.dataString)

        val setup = Robolectric.buildActivity(HomeSetupActivity::class.java, next).setup().get()
        val body = setup.findViewById<android.view.ViewGroup>(R.id.home_page_body)
        val texts = (0 until body.childCount).mapNotNull { (body.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), setup.getString(R.string.home_gps_title) in texts)
    }
}
