package my.alrilix.app

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Local impression/click/navigation counting.
 *
 * Events are counted as they happen, aggregated by
 * (day, campaign, placement, ref, kind) in SharedPreferences, and
 * sent in batches by [AdStats.flush]. A built batch stays pending
 * until it is accepted or rejected, so a failed flush keeps its
 * rows for the next one.
 *
 * [AdStats.sending] uses tryLock so flushes never overlap; a
 * skipped flush just leaves its rows in prefs for the next one.
 */
object AdStats {
    /**
     * SharedPreferences keys: "counts" holds the running tally, "pending" the built batch awaiting
     * acceptance.
     */
    private const val PREFS = "makan_ad_stats"
    private val MYT: ZoneId = ZoneId.of("Asia/Kuala_Lumpur")
    private const val SEEN_AGAIN_MS = 5 * 60_000L      // rapid scroll-past guard
    private const val ATTRIBUTION_MS = 10 * 60_000L    // click → navigation window
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // seen-again guard: campaignId|placement|ref -> last epoch ms
    private val seen = mutableMapOf<String, Long>()
    private data class Tap(val campaignId: Long, val placement: String, val ref: String, val at: Long)
    private var lastTap: Tap? = null
    // Held while a flush is in progress; a concurrent flush skips.
    private val sending = Mutex()

    fun today(): String = LocalDate.now(MYT).toString()

    fun seen(c: Context, campaignId: Long, placement: String, ref: String, now: Long) {
        val k = "$campaignId|$placement|$ref"
        val last = seen[k]
        // Repeat impressions of the same campaign, placement and ref within five minutes are
        // dropped. The map lives in memory only, so a new process counts the first sighting again.
        if (last != null && now - last < SEEN_AGAIN_MS) return
        seen[k] = now
        add(c, campaignId, placement, ref, "impression")
    }

    fun tapped(c: Context, campaignId: Long, placement: String, ref: String, now: Long, place: String? = null) {
        add(c, campaignId, placement, ref, "click")
        // Only taps that carry a place can later be matched by tripStarted.
        if (place != null) lastTap = Tap(campaignId, placement, place, now)
    }

    /** Attribute a navigation start to the last tap when it matches place and lands in time. */
    fun tripStarted(c: Context, ref: String?, now: Long) {
        val tap = lastTap ?: return
        // The window is inclusive: a tap at 0 still converts a trip started at 600_000 ms, but not
        // one at 600_001.
        if (ref == null || ref != tap.ref || now - tap.at > ATTRIBUTION_MS) return
        lastTap = null // one conversion per tap
        add(c, tap.campaignId, tap.placement, tap.ref, "navigation")
    }

    /**
     * Locks the AdStats monitor, the same one flush holds while taking "counts", so an increment
     * is never lost between that read and its removal.
     */
    @Synchronized
    private fun add(c: Context, campaignId: Long, placement: String, ref: String, kind: String) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val obj = JSONObject(p.getString("counts", "{}") ?: "{}")
        // The day comes from Kuala Lumpur time, so rows roll over at its midnight whatever the
        // device zone.
        val k = Tally.key(today(), campaignId, placement, ref, kind)
        obj.put(k, obj.optInt(k) + 1)
        p.edit().putString("counts", obj.toString()).apply()
    }

    /** Sends pending counts in the background; unsent batches are kept for the next flush. */
    fun flush(c: Context, api: Api, preview: String?) {
        // The coroutine keeps only the application context, not the caller's.
        val app = c.applicationContext
        scope.launch {
            // tryLock fails instead of waiting when another flush holds the lock.
            if (!sending.tryLock()) return@launch
            try {
                val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Up to two passes: a leftover pending batch, then the current counts.
                repeat(2) {
                    // A previously built batch is resent unchanged
                    // before new counts are taken.
                    val pending = p.getString("pending", null)?.let { JSONObject(it) }
                    // A resent batch keeps its original batch_id.
                    val body = if (pending != null) pending else {
                        val rows = synchronized(AdStats) {
                            val current = JSONObject(p.getString("counts", "{}") ?: "{}")
                            // Removed inside the lock; any later add starts a fresh "{}".
                            p.edit().remove("counts").apply()
                            Tally.rows(current, LocalDate.now(MYT))
                        }
                        // Nothing pending and no counts: there is nothing to send.
                        if (rows.length() == 0) return@launch
                        JSONObject()
                            .put("batch_id", UUID.randomUUID().toString())
                            .put("rows", rows)
                            .also { p.edit().putString("pending", it.toString()).apply() }
                    }
                    try {
                        api.adEvents(body, preview)
                        p.edit().remove("pending").apply()
                    } catch (e: ApiException) {
                        // A rejected batch is dropped; otherwise it
                        // stays pending for the next flush.
                        if (e.code == "bad_events") p.edit().remove("pending").apply()
                        return@launch
                    }
                }
            } finally {
                // Runs on every exit, including the early returns.
                sending.unlock()
            }
        }
    }
}
