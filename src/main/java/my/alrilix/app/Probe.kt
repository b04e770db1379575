/*
 * Keeps an opt-in consent state in private shared preferences and, while it is on, turns a trip's
 * location fixes into batches sent through Api. A trip runs tripStart, then onFix for each fix,
 * then tripEnd. tripStart gets a stored secret and a session credential in the background, onFix
 * feeds fixes through a TripTrimmer into the shared pending list and flushes about once a minute,
 * and flush sends only once credential is set. The notice and settings dialogs write the
 * preference keys that enabled and needsNotice read, and turnOff clears in-memory state before
 * revoking on a coroutine.
 */
package my.alrilix.app

import android.app.Activity
import android.content.Context
import android.location.Location
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/// Anonymous speed probe, opt-in. Collects points, trims the trip's edges
/// on the device and uploads batches. The whole feature is one switch + the
/// privacy notice.
object Probe {
    private const val PREFS = "makan_probe"
    /**
     * 30 days in milliseconds, 30 × 24 × 3600 × 1000 = 2,592,000,000; starting with the Long
     * literal keeps this product, which is above Int's maximum, from overflowing.
     */
    private const val ASK_AGAIN_MS = 30L * 24 * 3600 * 1000
    private const val KEEP_MS = 24 * 3600 * 1000L // 24 h
    private const val BATCH_MS = 60_000L
    const val NOTICE_VERSION = 3 // bump forces a re-show of the notice

    /**
     * SupervisorJob lets one failed network coroutine end without cancelling the others, and every
     * launch here starts on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var api: Api? = null
    private var trimmer: TripTrimmer? = null
    /**
     * Points waiting for upload; every access is wrapped in synchronized(pending) because onFix,
     * flush, tripStart and turnOff all write or drain it.
     */
    private val pending = mutableListOf<JSONObject>()
    /**
     * Set only after tripStart's background session call succeeds; flush discards queued points
     * while it is null.
     */
    internal var credential: String? = null
    private var lastSent = 0L

    // ---- consent state ----

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * After a NOTICE_VERSION bump this returns false even for a user who had switched on, until
     * the notice is answered again.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false) && !needsNotice(c)

    /// Re-ask only old, declined users: at most 2 asks, NEVER in the first 30 days.
    fun needsNotice(c: Context): Boolean {
        val p = prefs(c)
        // An unseen or older notice version forces the dialog whatever the other keys hold.
        if (p.getInt("notice", 0) < NOTICE_VERSION) return true
        val noAt = p.getLong("no_at", 0L)
        // Example: declined with no_at 31 days ago and asked 1 gives true; the same with asked 2,
        // or with no_at 10 days ago, gives false. A no_at of 0 means never declined or since
        // cleared.
        return !p.getBoolean("enabled", false) &&
                noAt > 0 && p.getInt("asked", 0) < 2 &&
                System.currentTimeMillis() - noAt > ASK_AGAIN_MS
    }

    /// Mandatory first run: two equal options, no accidental dismissal.
    fun showNotice(activity: Activity, lang: String, then: () -> Unit) {
        val p = prefs(activity)
        fun answer(on: Boolean) {
            // Counts asks only within the current notice version: after a bump the first answer
            // writes asked 1, and a second answer in that version writes 2.
            val askedBefore = p.getInt("notice", 0) == NOTICE_VERSION
            p.edit().putInt("notice", NOTICE_VERSION).putBoolean("enabled", on)
                .putInt("asked", (if (askedBefore) p.getInt("asked", 0) else 0) + 1)
                .putLong("no_at", if (on) 0L else System.currentTimeMillis()).apply()
            then()
        }
        // Not cancelable, so back or an outside tap cannot dismiss it, and then is reached only
        // through one of the two buttons.
        AlertDialog.Builder(activity).setTitle(text("title", lang)).setMessage(text("body", lang))
            .setCancelable(false)
            .setPositiveButton(text("share", lang)) { _, _ -> answer(true) }
            .setNegativeButton(text("noshare", lang)) { _, _ -> answer(false) }
            .show()
    }

    /// Voluntary, from the menu: one switch + "delete my recent contribution".
    fun showSettings(activity: Activity, lang: String, done: (String) -> Unit) {
        // Padding is given in dp and converted to pixels, e.g. 24 dp at density 2.0 becomes 48 px.
        val density = activity.resources.displayMetrics.density
        val sw = SwitchCompat(activity).apply {
            text = Probe.text("switch", lang); textSize = 16f
            isChecked = enabled(activity)
            setPadding((24 * density).toInt(), (12 * density).toInt(),
                (24 * density).toInt(), (12 * density).toInt())
        }
        // Close applies the switch state; the neutral button always runs turnOff with deletion,
        // even when sharing was already off, and passes the deleted text to done.
        AlertDialog.Builder(activity).setTitle(text("menu", lang)).setMessage(text("body", lang))
            .setView(sw)
            .setPositiveButton(text("close", lang)) { _, _ ->
                if (sw.isChecked) {
                    // Switching on here also marks the current notice as seen and clears no_at but
                    // leaves the asked count alone; off when already off does nothing, and off
                    // from on revokes without deleting trips.
                    prefs(activity).edit().putBoolean("enabled", true)
                        .putInt("notice", NOTICE_VERSION).putLong("no_at", 0).apply()
                } else if (enabled(activity)) turnOff(activity, false) {}
            }
            .setNeutralButton(text("delete", lang)) { _, _ ->
                turnOff(activity, true) { done(text("deleted", lang)) }
            }
            .show()
    }

    /// Revoke first, burn trips only if asked. Best effort, never blocks the UI.
    private fun turnOff(c: Context, deleteRecent: Boolean, after: () -> Unit) {
        val p = prefs(c)
        // Preferences and in-memory state are cleared synchronously, so enabled turns false and
        // onFix stops queueing at once, before any network call.
        p.edit().putBoolean("enabled", false).putLong("no_at", 0).apply()
        credential = null
        trimmer = null
        synchronized(pending) { pending.clear() }
        // The secret and trip list are read before the secret is removed, so the coroutine still
        // holds what it needs to revoke and delete.
        val secret = p.getString("secret", null)
        val trips = JSONArray(p.getString("trips", "[]"))
        p.edit().remove("secret").apply()
        // Falls back to a new Api instance when no trip has stored one.
        val a = api ?: Api("https://navapp.example")
        scope.launch {
            // Each call is wrapped in runCatching, so a failed revoke or delete neither stops the
            // rest nor reaches the caller.
            if (secret != null) runCatching { a.probeRevoke(secret) }
            if (deleteRecent) {
                for (i in 0 until trips.length()) {
                    val t = trips.getJSONObject(i)
                    runCatching { a.probeDelete(t.getString("id"), t.getString("del")) }
                }
                // The stored list is emptied even when some deletions failed.
                p.edit().putString("trips", "[]").apply()
            }
            // after runs on the main thread, since the settings dialog passes a UI callback.
            launch(Dispatchers.Main) { after() }
        }
    }

    // ---- trip lifecycle ----

    fun tripStart(c: Context, api: Api) {
        // The Api and the reset of credential and pending happen even when sharing is off, so a
        // trip never reuses an earlier trip's session.
        this.api = api
        credential = null
        synchronized(pending) { pending.clear() }
        if (!enabled(c)) return
        // A non-null trimmer is what lets onFix accept fixes, and batch timing starts here.
        trimmer = TripTrimmer()
        lastSent = System.currentTimeMillis()
        val p = prefs(c)
        scope.launch {
            runCatching {
                // Reuses the stored secret; only without one does it call probeConsent with the
                // notice version and persist the returned secret.
                val secret = p.getString("secret", null) ?: api.probeConsent(NOTICE_VERSION).let {
                    val s = it.getString("secret")
                    p.edit().putString("secret", s).apply()
                    s
                }
                val session = api.probeSession(secret)
                val now = System.currentTimeMillis()
                // Keep the deletion tokens of trips younger than 24 h.
                val kept = JSONArray(p.getString("trips", "[]"))
                val fresh = JSONArray()
                for (i in 0 until kept.length()) {
                    val t = kept.getJSONObject(i)
                    // Example with KEEP_MS of 86,400,000: a trip stored 23 h earlier is kept, one
                    // stored 25 h earlier is dropped together with its deletion token.
                    if (now - t.getLong("at") < KEEP_MS) fresh.put(t)
                }
                fresh.put(
                    JSONObject().put("id", session.getString("session_id"))
                        .put("del", session.getString("deletion_token"))
                        .put("at", now)
                )
                p.edit().putString("trips", fresh.toString()).apply()
                // Set last, so uploads begin only after the new trip's deletion token is saved;
                // points flushed before this are discarded.
                credential = session.getString("credential")
            }.onFailure {
                // Consent revoked or missing on the server: forget the stored secret.
                if (it is ApiException && (
                            it.code == "consent_revoked" || it.code == "consent_required"))
                    // Removing the secret makes the next tripStart request consent anew; other
                    // failures keep it and leave credential null for this trip.
                    p.edit().remove("secret").apply()
            }
        }
    }

    fun onFix(fix: Location) {
        // Null when sharing is off or no trip is running, so the fix is ignored.
        val t = trimmer ?: return
        // Fixes without an accuracy value pass this check and are recorded as 10 m below.
        if (fix.hasAccuracy() && fix.accuracy > 30f) return // accuracy rule
        val points = t.add(
            fix.longitude, fix.latitude, fix.time,
            if (fix.hasAccuracy()) fix.accuracy else 10f,
            if (fix.hasSpeed()) fix.speed else null
        )
        if (points.isEmpty()) return
        synchronized(pending) {
            for (pt in points) {
                pending.add(JSONObject().put("lon", pt.lon).put("lat", pt.lat)
                    .put("t", pt.time).put("acc", pt.acc)
                    .apply { pt.speed?.let { put("speed", it.toDouble()) } })
            }
        }
        val now = System.currentTimeMillis()
        // Example: tripStart at time 0, a fix at 59,999 ms only queues, one at 60,000 ms flushes
        // and restarts the clock; without incoming fixes no flush happens.
        if (now - lastSent >= BATCH_MS) {
            lastSent = now
            flush()
        }
    }

    fun tripEnd() {
        // Dropping the trimmer before flushing means points it still holds are never queued; only
        // what is already in pending is sent.
        trimmer = null
        flush()
        // Cleared only after flush has read it, since flush takes credential synchronously.
        credential = null
    }

    private fun flush() {
        val cred = credential ?: run {
            synchronized(pending) { pending.clear() }
            return
        }
        val a = api ?: return
        val batch = synchronized(pending) {
            JSONArray(pending.toList()).also { pending.clear() }
        }
        // A batch of zero or one point is dropped, having already been removed from pending.
        if (batch.length() < 2) return
        val idem = UUID.randomUUID().toString()
        // Each batch gets a fresh random UUID string, and a failed send is neither retried nor
        // requeued.
        scope.launch { runCatching { a.probeBatch(cred, idem, batch) } }
    }

    // ---- texts: zh, ms, en ----

    fun text(key: String, lang: String): String =
        (TEXT[lang] ?: TEXT.getValue("en")).let { it[key] ?: TEXT.getValue("en").getValue(key) }

    /**
     * All three languages share the same keys; text falls back to English for an unknown language
     * or key, and getValue throws if English lacks the key too.
     */
    private val TEXT: Map<String, Map<String, String>> = mapOf(
        "zh" to mapOf(
            "title" to "使用条款与资料共享",
            "body" to """
使用 Makan Angin 前，请看一下我们会共享哪些资料。不同意也能照常使用全部导航功能。

1. 匿名路况（同意才共享）
导航时每段路的车速和位置点，帮所有人避开塞车、算准到达时间。出发后和到达前的 300 米不上传；不关联你的帐号，不保存完整路线；原始数据 24 小时内删除，只留看不出是谁的汇总（例如某段路周一 8 点平均多快），最长 90 天。不卖、不给第三方，也不用于广告。

2. 赞助内容统计（所有人）
地图上的赞助内容被看到、被点、被用来导航的次数，只记匿名总数，不含位置、路线或任何能认出你的资料，用来向赞助商报告。

随时可在 菜单 → 匿名路况分享 改变决定，并删除最近 24 小时的路况贡献。完整说明：navapp.example/privacy
            """.trimIndent(),
            "share" to "同意",
            "noshare" to "不同意",
            "menu" to "匿名路况分享",
            "switch" to "分享匿名车速",
            "delete" to "停止并删除我最近的贡献",
            "deleted" to "已停止并删除最近的贡献",
            "close" to "关闭"
        ),
        "ms" to mapOf(
            "title" to "Terma penggunaan dan perkongsian data",
            "body" to """
Sebelum menggunakan Makan Angin, sila lihat data yang dikongsi. Jika tidak bersetuju, semua fungsi navigasi tetap boleh digunakan seperti biasa.

1. Trafik tanpa nama (hanya jika bersetuju)
Kelajuan dan titik lokasi setiap bahagian jalan semasa navigasi, untuk membantu semua orang mengelak kesesakan dan mendapat masa tiba yang tepat. 300 m selepas bertolak dan sebelum tiba tidak dihantar; tidak dikaitkan dengan akaun anda dan laluan penuh tidak disimpan; data asal dipadam dalam 24 jam, hanya ringkasan yang tidak mengenal pasti sesiapa disimpan, paling lama 90 hari. Tidak dijual, tidak diberi kepada pihak ketiga dan tidak digunakan untuk iklan.

2. Statistik kandungan ditaja (semua pengguna)
Berapa kali kandungan ditaja di peta dilihat, diketik atau digunakan untuk navigasi, sebagai jumlah tanpa nama sahaja, tanpa lokasi, laluan atau apa-apa yang boleh mengenal pasti anda, untuk laporan kepada penaja.

Boleh ditukar bila-bila masa di Menu → Perkongsian trafik tanpa nama, dan padam sumbangan trafik 24 jam terakhir. Penerangan penuh: navapp.example/ms/privacy
            """.trimIndent(),
            "share" to "Setuju",
            "noshare" to "Tidak setuju",
            "menu" to "Perkongsian trafik tanpa nama",
            "switch" to "Kongsi kelajuan tanpa nama",
            "delete" to "Henti dan padam sumbangan terkini saya",
            "deleted" to "Dihentikan dan sumbangan terkini dipadam",
            "close" to "Tutup"
        ),
        "en" to mapOf(
            "title" to "Terms of use and data sharing",
            "body" to """
Before using Makan Angin, please see what data is shared. If you don't agree, all navigation works just the same.

1. Anonymous traffic (only if you agree)
The speed and location points on each stretch of road while you navigate, to help everyone avoid jams and get accurate arrival times. The 300 m after you set off and before you arrive are never sent; not linked to your account, and your whole route is never stored; raw data is deleted within 24 hours, and only summaries that cannot show who you are are kept, for at most 90 days. Never sold, never given to third parties, never used for advertising.

2. Sponsored content counts (everyone)
How many times sponsored content on the map is seen, tapped or used to navigate, as anonymous totals only, with no location, route or anything that identifies you, to report to sponsors.

Change your mind any time in Menu → Anonymous traffic sharing, and delete your traffic contributions from the last 24 hours. Full notes: navapp.example/en/privacy
            """.trimIndent(),
            "share" to "Agree",
            "noshare" to "Don't agree",
            "menu" to "Anonymous traffic sharing",
            "switch" to "Share anonymous speeds",
            "delete" to "Stop and delete my recent contributions",
            "deleted" to "Stopped and recent contributions deleted",
            "close" to "Close"
        )
    )
}
