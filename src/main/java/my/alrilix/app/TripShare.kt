package my.alrilix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the live trip tied to its share link.
 *
 * Progress reports are throttled to one per SEND_MS, except for arrival.
 */
object TripShare {

    /**
     * Progress reports closer together than this are dropped rather than queued.
     */
    private const val SEND_MS = 10_000L

    val active: Boolean get() = link != null

    val url: String? get() = link?.url

    private var link: TripShareLink? = null
    private var lastSent = 0L
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later sends still launch;
     * sends run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Opens a share for a trip. Returns the link to share, or null if the server call failed. */
    suspend fun start(api: Api, destName: String, to: LonLat, remainingS: Long): String? {
        return try {
            val opened = api.startTripShare(destName, to, remainingS)
            link = opened
            // Resetting the throttle lets the first progress report after opening go out at once.
            lastSent = 0L
            opened.url
        } catch (e: ApiException) {
            // A failed share is not reported.
            null
        }
    }

    /** Reports progress, throttled; arrival is always sent and ends sharing locally. */
    fun onProgress(
        api: Api?,
        at: LonLat,
        remainingM: Double,
        remainingS: Long,
        arrived: Boolean,
    ) {
        val live = link ?: return
        val now = System.currentTimeMillis()
        // Arrival has to get through regardless of when the last ping was.
        if (!arrived && now - lastSent < SEND_MS) return
        // The throttle is stamped even when no api is given, so that report still counts as the
        // last send.
        lastSent = now
        // Cleared before sending so later reports return early; the arrival itself still goes out
        // through the captured link.
        if (arrived) link = null

        val client = api ?: return
        scope.launch {
            try { client.updateTripShare(live, at, remainingM, remainingS, arrived) }
            // The server no longer has this share; stop sending to it.
            catch (e: ApiException) { if (e.code == "ended" || e.code == "not_found") link = null }
        }
    }

    /** Ends sharing and tells the server. */
    fun stop(api: Api?) {
        val gone = link ?: return
        // Cleared locally first, so no further progress goes out even if the server call fails;
        // its failures are ignored.
        link = null
        val client = api ?: return
        scope.launch { try { client.endTripShare(gone) } catch (_: Throwable) {} }
    }
}
