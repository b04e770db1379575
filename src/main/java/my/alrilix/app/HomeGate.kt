package my.alrilix.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * The home gate: stored flags for completion, deferral and skipping, and the gate mode
 * that decides whether skipping is allowed.
 */
object HomeGate {
  const val REQUIRED = "required"
  const val SKIPPABLE = "skippable"
  const val SERVER_FAILS_BEFORE_LATER = 3

  private fun prefs(c: Context) = c.getSharedPreferences("makan_home", Context.MODE_PRIVATE)

  /** True once markDone has been called. */
  fun done(c: Context) = prefs(c).getBoolean("done", false)

  /**
   * Clearing deferred and skipped here means a later reset closes the gate again until the user
   * defers or skips anew.
   */
  fun markDone(c: Context) = prefs(c).edit().putBoolean("done", true).putBoolean("deferred", false).putBoolean("skipped", false).apply()

  /** The "not now" path: stores that the gate was deferred. */
  fun defer(c: Context) = prefs(c).edit().putBoolean("deferred", true).apply()

  fun deferred(c: Context) = prefs(c).getBoolean("deferred", false)

  /** The stored gate mode; defaults to required. */
  fun mode(c: Context) = prefs(c).getString("gate_mode", REQUIRED) ?: REQUIRED

  /** Reads the gate mode from the app config, stores it and returns it; anything unknown is required. */
  suspend fun refreshMode(c: Context, api: Api): String {
    // A failed fetch yields an empty string and so stores required, replacing an earlier
    // skippable.
    val new = try { api.appConfig().optString("home_gate") } catch (_: ApiException) { "" }
    // Only the exact string "skippable" enables skipping; any other value or case is stored as
    // required.
    val kept = if (new == SKIPPABLE) SKIPPABLE else REQUIRED
    prefs(c).edit().putString("gate_mode", kept).apply()
    return kept
  }

  fun skipped(c: Context) = prefs(c).getBoolean("skipped", false)

  fun skip(c: Context) = prefs(c).edit().putBoolean("skipped", true).apply()

  /** A skip only counts when the mode is skippable. */
  fun allowed(done: Boolean, deferred: Boolean, skipped: Boolean, mode: String): Boolean =
    done || deferred || (skipped && mode == SKIPPABLE)

  fun canOpen(c: Context): Boolean = allowed(done(c), deferred(c), skipped(c), mode(c))

  fun reset(c: Context) = prefs(c).edit().putBoolean("done", false).apply()

  /** Transport, bad response, 404, 5xx and unconfigured-server errors count as server-side faults. */
  fun serverFault(e: ApiException): Boolean =
    e.code == "network" || e.code == "bad_response" || e.status == 404 || e.status >= 500 ||
      e.code == "server_not_configured"

  /**
   * Offer "later" right away on 404 or an unconfigured server, and on other server faults
   * once they have happened the given number of times in a row.
   */
  fun offerLater(e: ApiException, failsInARow: Int): Boolean =
    e.status == 404 || e.code == "server_not_configured" ||
      (serverFault(e) && failsInARow >= SERVER_FAILS_BEFORE_LATER)

  /** Fine location permission granted and location turned on. */
  fun locationReady(c: Context): Boolean {
    // Coarse permission alone is not enough.
    val fine = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    return fine && LocationManagerCompat.isLocationEnabled(
      c.getSystemService(LocationManager::class.java)
    )
  }
}
