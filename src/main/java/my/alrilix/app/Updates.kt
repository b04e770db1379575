package my.alrilix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/** Update checks and the rules for when to offer a new version. */
object Updates {
    /** Minimum time between two update checks. */
    const val CHECK_MS = 60 * 60 * 1000L
    /**
     * A postponed version stays hidden for this long; see the pure offer below.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** True when the last check is at least [CHECK_MS] old. */
    fun due(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        due(prefs(context).getLong("checked_at", 0), now)

    /**
     * Call this after each check, because due() reads this stored time and returns false for the
     * next hour.
     */
    fun checked(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong("checked_at", now).apply()
    }

    /** The newest version as reported by the server. */
    data class Latest(
        val code: Int,
        val name: String,
        val page: String,
        val apk: String = "",
        val sha256: String = "",
        val mb: String = "",
    )

    /** A version the user postponed is offered again only after a day. */
    fun offer(context: Context, latest: Latest, now: Long = System.currentTimeMillis()): Boolean {
        val p = prefs(context)
        /**
         * With nothing stored, laterCode is 0, so any version code other than 0 is offered at
         * once.
         */
        return offer(latest.code, p.getInt("later_code", 0), p.getLong("later_at", 0), now)
    }

    /** Remembers which version the user postponed and when. */
    fun later(context: Context, latest: Latest, now: Long = System.currentTimeMillis()) {
        // Only one postponed version is kept. A newer code differs from it and is offered straight
        // away.
        prefs(context).edit().putInt("later_code", latest.code).putLong("later_at", now).apply()
    }

    /**
     * Only a strictly higher code counts, so an equal code is not offered.
     */
    fun isNewer(latest: Latest, current: Int = 29): Boolean =
        latest.code > current

    /** Reads the server's answer; only the version code and name are required. */
    fun fromServer(json: JSONObject): Latest = Latest(
        code = json.getInt("version_code"),
        name = json.getString("version_name"),
        page = json.optString("page", "https://updates.example/download/"),
        apk = json.optString("apk", ""),
        sha256 = json.optString("sha256", ""),
        mb = json.optString("mb", ""),
    )

    /** Opens the Play listing when installed from Play, otherwise the download page. */
    fun open(activity: Activity, latest: Latest?) {
        // If no app can handle the store link or the page, the exception below opens the web store
        // listing instead.
        val url = if (fromPlay(activity)) "market://details?id=${activity.packageName}"
                  else latest?.page ?: "https://updates.example/download/"
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
        }
    }

    /**
     * getInstallSourceInfo exists from API 30, so older versions use the deprecated call. Any
     * failure returns false, and open() then uses the download page.
     */
    fun fromPlay(context: Context): Boolean = runCatching {
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        else @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        installer == "com.android.vending"
    }.getOrDefault(false)

    private fun prefs(context: Context) = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    // Pure, without a Context.
    fun due(lastCheck: Long, now: Long): Boolean = now - lastCheck >= CHECK_MS

    /**
     * For example, if code 5 was postponed at t=0, it is still hidden at 23h and offered again at
     * 24h. Code 6 is offered at once.
     */
    fun offer(code: Int, laterCode: Int, laterAt: Long, now: Long): Boolean =
        code != laterCode || now - laterAt >= DAY_MS
}
