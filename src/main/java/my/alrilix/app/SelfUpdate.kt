package my.alrilix.app

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * APK self-update for a sideloaded build.
 *
 * The update carries a download link plus its sha256; we check that the file we actually pulled
 * hashes to the same value before QUEUING it, then install it through a system PackageInstaller
 * session.
 */
object SelfUpdate {
    private const val APK = "update.apk"
    private const val PART = "update.apk.part"

    private fun dir(context: Context): File = File(context.noBackupFilesDir, "update").apply { mkdirs() }
    private fun prefs(context: Context) = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    // build code of the APK currently sitting in the queue folder; 0 if none.
    fun readyCode(context: Context): Int =
        if (File(dir(context), APK).exists()) prefs(context).getInt("apk_code", 0) else 0

    /* Keep at most ONE queued APK: drop any partial download from an interrupted fetch, and drop the
     * queued build unless it is still newer than the running one. */
    fun tidy(context: Context, current: Int = 29) {
        val d = dir(context)
        File(d, PART).delete()
        if (!keep(prefs(context).getInt("apk_code", 0), current)) File(d, APK).delete()
    }

    /** True when the active network isn't metered (Wi-Fi). */
    fun onWifi(context: Context): Boolean {
        // Without a ConnectivityManager the network is treated as metered.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return !cm.isActiveNetworkMetered
    }

    // download the APK into the update folder, verifying sha256 while streaming.
    // If the same build is already queued we're done; it lands in a .part file first and is renamed
    // only after the hash matches, so a half-downloaded file is never offered as installable.
    suspend fun download(context: Context, latest: Updates.Latest): Boolean = withContext(Dispatchers.IO) {
        // A sha256 in hex is always 64 characters, so any other length cannot match and the fetch
        // is skipped.
        if (latest.apk.isEmpty() || latest.sha256.length != 64) return@withContext false
        // If this build is already verified and queued, it counts as success without fetching
        // again.
        if (readyCode(context) == latest.code) return@withContext true
        val d = dir(context); val tmp = File(d, PART)
        try {
            // A value that is not a full https link is treated as a path and appended to the fixed
            // download host.
            val url = if (latest.apk.startsWith("https://")) latest.apk else "https://downloads.example${latest.apk}"
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
            }
            val md = MessageDigest.getInstance("SHA-256")
            c.inputStream.use { inp -> FileOutputStream(tmp).use { out ->
                val b = ByteArray(65536); var n: Int
                while (inp.read(b).also { n = it } >= 0) { md.update(b, 0, n); out.write(b, 0, n) }
            }}
            c.disconnect()
            // The digest is rendered as lowercase hex, so the comparison ignores case to accept an
            // uppercase sha256.
            val got = md.digest().joinToString("") { "%02x".format(it) }
            if (!got.equals(latest.sha256, ignoreCase = true)) { tmp.delete(); return@withContext false }
            // Removing the old file first means only the verified build is left under the queued
            // name.
            val apk = File(d, APK); apk.delete()                     // at most one queued APK
            if (!tmp.renameTo(apk)) return@withContext false
            // The code is saved only after the rename succeeds, so readyCode never pairs a code
            // with a missing file.
            prefs(context).edit().putInt("apk_code", latest.code).apply()
            true
        } catch (t: Throwable) { tmp.delete(); false }
    }

    /** True if we're allowed to prompt an install (the "install unknown apps" toggle is on). */
    fun allowed(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openAllow(activity: Activity) {
        // Errors are ignored when no settings screen can be opened.
        try {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        } catch (t: Throwable) {}
    }

    /**
     * Install the downloaded APK via a system PackageInstaller session. On Android 12+ the session
     * asks for USER_ACTION_NOT_REQUIRED so the app can update itself without an extra prompt where the
     * system allows it. The commit reports back to [InstallResult], which shows the system
     * confirmation when user action is still needed. Returns true if the session was committed.
     */
    fun install(activity: Activity): Boolean {
        val apk = File(dir(activity), APK)
        if (!apk.exists()) return false
        var id = -1
        return try {
            val pi = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                // setRequireUserAction exists only from API 31, so older versions always show the
                // confirmation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            id = pi.createSession(params)
            pi.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    session.fsync(out)
                }
                // From API 31 a mutability flag is mandatory; it is mutable because the installer
                // adds the status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is the request code, so each session gets its own PendingIntent
                // instead of FLAG_UPDATE_CURRENT overwriting another session's.
                val cb = PendingIntent.getBroadcast(activity, id,
                    Intent(activity, InstallResult::class.java).setAction(ACTION_DONE), flags)
                session.commit(cb.intentSender)
            }
            true
        } catch (t: Throwable) {
            // A session left open would keep its staged data.
            if (id >= 0) runCatching { activity.packageManager.packageInstaller.abandonSession(id) }
            false
        }
    }

    /** When the installer still needs the user's confirmation, launch the confirmation screen it hands us. */
    class InstallResult : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The default of -999 matches no installer status, so a missing extra does nothing.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The receiver's context is not an Activity, so the screen needs its own task.
                if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
    private const val ACTION_DONE = "my.alrilix.app.UPDATE_INSTALLED"

    // the one-APK rule as a pure function of (queued code, current running build): a queued build is
    // kept only while it is newer than what's running; dropped once installed (or overtaken), or if
    // there's no queued code (0).
    fun keep(apkCode: Int, current: Int): Boolean = apkCode > current
}
