package my.alrilix.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Charge check-in: remembers the charger the driver is checked in at. While checked in, leaving
 * the bay (>300m from it) auto-checks-out.
 */
object ChargeCheckin {
    private const val PREFS = "makan_checkin"
    private const val LEAVE_M = 300.0

    data class Active(val chargerId: Long, val name: String, val at: LonLat, val connector: String)

    /** Set while a check-out is in flight, so further fixes do not start another one. */
    private var ending = false

    // Receives the message spoken or shown when a session ends by leaving the bay.
    var onEnded: ((String) -> Unit)? = null

    /**
     * With SupervisorJob, one failed check-out does not cancel later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun active(context: Context): Active? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The "id" key alone marks a session. The other fields fall back to defaults.
        if (!p.contains("id")) return null
        return Active(
            chargerId = p.getLong("id", 0L),
            name = p.getString("name", "") ?: "",
            at = LonLat(p.getFloat("lon", 0f).toDouble(), p.getFloat("lat", 0f).toDouble()),
            connector = p.getString("connector", "") ?: "",
        )
    }

    fun remember(context: Context, a: Active) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("id", a.chargerId).putString("name", a.name).putString("connector", a.connector)
            .putFloat("lon", a.at.lon.toFloat()).putFloat("lat", a.at.lat.toFloat()).apply()
    }

    fun forget(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Leaving the bay is knowable only from where the car actually is: >300m from the charger
     * ends the session. No active session, or an end already in flight, is simply nothing.
     */
    fun onFix(context: Context, api: Api, here: LonLat) {
        val a = active(context) ?: return
        // Further fixes during a check-out are ignored until it finishes.
        if (ending) return
        if (distanceM(here, a.at) < LEAVE_M) return
        // The application context is passed because the coroutine outlives the caller.
        end(context.applicationContext, api, true)
    }

    /**
     * Checks out at the server (failures ignored), forgets the local session and, when the driver
     * [left] the bay, hands the message to [onEnded].
     */
    fun end(context: Context, api: Api, left: Boolean = false) {
        val a = active(context) ?: return
        val token = context.getSharedPreferences("makan_contributor", Context.MODE_PRIVATE).getString("token", null)
        // This is set before launching, so fixes that arrive before the coroutine runs do not
        // start a second check-out.
        ending = true
        scope.launch {
            try {
                // Without a token the server is skipped. A server failure still forgets the local
                // session.
                if (token != null) runCatching { api.checkOut(token) }
                forget(context)
                if (left) {
                    // onEnded is read once, so it cannot change between the check and the call.
                    val listener = onEnded
                    if (listener != null) {
                        listener(context.getString(R.string.ch_left, a.name))
                    }
                }
            } finally {
                // This is reset even if forgetting or the callback throws, so a later leave can
                // end a session again.
                ending = false
            }
        }
    }
}
