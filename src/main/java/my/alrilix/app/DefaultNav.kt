package my.alrilix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Helps the user make this app the default handler for geo: links, either by
 * opening one right away or by going to the system's link settings.
 */
object DefaultNav {

    /** Extra marking the test geo: intent sent from [show]. */
    const val EXTRA_TEST = "my.alrilix.app.DEFAULT_NAV_TEST"

    /** Dialog offering to open a geo: link now or to open the link settings. */
    fun show(a: AppCompatActivity, at: LonLat?) {
        AlertDialog.Builder(a)
            .setTitle(R.string.default_nav)
            .setMessage(R.string.default_nav_text)
            .setPositiveButton(R.string.default_nav_now) { _, _ -> askNow(a, at) }
            .setNeutralButton(R.string.default_nav_links) { _, _ -> openLinkSettings(a) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /** Opens a geo: link for [at] so the system asks which app should handle it. */
    private fun askNow(a: AppCompatActivity, at: LonLat?) {
        // Shadows the parameter so the rest of the method sees a non-null position.
        val at = at ?: LonLat(101.6869, 3.1390) // Kuala Lumpur when no position is known
        val uri = Uri.parse(
            String.format(Locale.US, "geo:%.5f,%.5f?q=%.5f,%.5f", at.lat, at.lon, at.lat, at.lon)
        )
        try {
            // The extra marks this intent as the test link from show.
            a.startActivity(
                Intent(Intent.ACTION_VIEW, uri).putExtra(EXTRA_TEST, true)
            )
        } catch (e: ActivityNotFoundException) {
            openLinkSettings(a) // no app can handle geo: links
        }
    }

    /**
     * Opens the app's "open by default" settings where available, else the
     * App Info page; whichever starts first wins.
     */
    private fun openLinkSettings(a: AppCompatActivity) {
        val pkg = Uri.parse("package:" + a.packageName)
        // Tried in order. The dedicated page needs API 31. Stops at the first that starts, and
        // does nothing if none can start.
        listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, pkg) else null,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
        ).firstNotNullOfOrNull { try { a.startActivity(it); true } catch (_: ActivityNotFoundException) { null } }
    }
}
