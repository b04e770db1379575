package my.alrilix.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Daily funnel steps, deduplicated per step and Kuala Lumpur day, queued in prefs and sent in
// batches.
object Funnel {
    private const val PREFS = "makan_funnel"
    private const val PENDING = "pending"
    private const val MAX_LATE_DAYS = 7

    /**
     * A new formatter each call, because SimpleDateFormat is not thread-safe and flush runs on
     * coroutine threads.
     */
    fun today(now: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kuala_Lumpur") }
            .format(now)

    /**
     * Kuala Lumpur has no daylight saving, so subtracting 7 × 86,400,000 = 604,800,000 ms lands on
     * exactly seven days earlier.
     */
    fun oldestDay(today: String): String {
        val ms = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kuala_Lumpur") }
            .parse(today)!!.time
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kuala_Lumpur") }
            .format(Date(ms - MAX_LATE_DAYS * 86_400_000L))
    }

    // Entries dated from oldestDay(today) through today, oldest first, at most `limit` of them.
    fun sendable(pending: Set<String>, today: String, limit: Int = 20): List<String> {
        val oldest = oldestDay(today)
        return pending.filter {
            val day = it.substringBefore('|')
            // Plain string comparison works because yyyy-MM-dd sorts in date order, which also
            // makes sorted() oldest first.
            day >= oldest && day <= today
        }.sorted().take(limit)
    }

    // Maps an API failure to a short reason code.
    fun failCode(e: ApiException): String = when {
        e.code == "network" -> "network"
        // Order matters: 404 and 429 are matched before the generic 500-and-above rule.
        e.status == 404 -> "not_found"
        e.code == "server_not_configured" -> "server_not_configured"
        e.code == "bad_response" -> "bad_response"
        e.status == 429 || e.code == "too_many_requests" -> "rate_limited"
        e.code in setOf("bad_housenumber", "bad_street", "bad_postcode") -> e.code
        e.status >= 500 -> "server_error"
        else -> "other"
    }

    fun event(entry: String): JSONObject {
        val parts = entry.split('|')
        // The day comes first and the step last; mode is sent only for three-part entries.
        val o = JSONObject().put("day", parts.first()).put("step", parts.last())
        if (parts.size == 3) o.put("mode", parts[1])
        return o
    }

    // Records `step` once per day with the current mode, then flushes the queue.
    fun mark(c: Context, api: Api, scope: CoroutineScope, step: String) {
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = today()
        // Deduplication is set when the step is queued, not when it is sent.
        if (sp.getString("sent:$step", null) == today) return
        val pending = sp.getStringSet(PENDING, emptySet())!!.toMutableSet()
        pending.add("$today|${HomeGate.mode(c)}|$step")
        sp.edit().putString("sent:$step", today).putStringSet(PENDING, pending).apply()
        flush(c, api, scope)
    }

    private val sending = AtomicBoolean(false)

    fun flush(c: Context, api: Api, scope: CoroutineScope) {
        if (!api.configured) return
        // Only one flush runs at a time; a call made meanwhile returns at once, and its entries
        // wait for the next flush.
        if (!sending.compareAndSet(false, true)) return
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        scope.launch {
            try {
                val pending = sp.getStringSet(PENDING, emptySet())!!
                val today = today()
                val sendable = sendable(pending, today)
                val dropCutoff = oldestDay(today)
                // Expired entries are dropped so they cannot block the queue.
                val drop = pending.filter { it.substringBefore('|') < dropCutoff }
                val ok = if (sendable.isEmpty()) null
                         else runCatching { api.funnel(JSONArray(sendable.map(::event))) }
                // Re-read the stored set instead of reusing the snapshot, so steps that mark adds
                // during the send stay queued; on failure nothing is removed and the entries retry
                // on a later flush.
                if (ok?.isSuccess == true) sp.edit().putStringSet(PENDING,
                    sp.getStringSet(PENDING, emptySet())!!.toMutableSet().apply { removeAll(sendable.toSet()) }).apply()
                if (drop.isNotEmpty()) sp.edit().putStringSet(PENDING,
                    sp.getStringSet(PENDING, emptySet())!!.toMutableSet().apply { removeAll(drop.toSet()) }).apply()
            } finally {
                // Clear the flag in finally so an exception cannot leave flushing blocked.
                sending.set(false)
            }
        }
    }
}
