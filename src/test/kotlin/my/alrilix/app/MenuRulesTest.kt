/*
 * Checks the rules under the menu's jobs, with no UI. Transfer codes normalize, seal and open
 * data, and turn the app's preference files into a backup and back. The probe notice decides when
 * to ask again, the trip trimmer holds back fixes near the start and the latest position, and the
 * update rules govern snoozing and due checks. The last test serves an APK over HTTPS on loopback
 * to check that a download is queued only when its hash matches, and that the queue is tidied
 * against the running version.
 */
package my.alrilix.app

import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the menu's jobs rest on: transfer codes and backups, probe notice, trimming, updates. */
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds.
     */
    private val day = 24 * 3600 * 1000L

    @Test
    fun transferCodesSealAndBackups() {
        // Look-alikes, case and dashes are forgiven; anything else is no code.
        assertEquals("0123456789ABCDEFGHJKMNPQ", Transfer.normalize("o123-4567-89ab-cdef-ghjk-mnpq"))
        assertEquals("11V0" + "0".repeat(20), Transfer.normalize("ILUO" + "0".repeat(20)))
        // 23 characters is too short, and any character outside the alphabet makes it no code.
        assertNull(Transfer.normalize("0123-4567-89AB-CDEF-GHJK-MNP"))
        assertNull(Transfer.normalize("0123-4567-89AB-CDEF-GHJK-MNP!"))
        assertEquals(24, Transfer.newCode().length)

        val keys = Transfer.Keys(Transfer.newCode())
        val sealed = Transfer.seal(keys.aes, "hello".toByteArray())
        // Sealing the same bytes twice gives different output, so sealing is not deterministic.
        assertTrue(sealed != Transfer.seal(keys.aes, "hello".toByteArray()))
        assertEquals("hello", String(Transfer.open(keys.aes, sealed)))
        // Opening with another code's key throws.
        assertThrows(Exception::class.java) { Transfer.open(Transfer.Keys(Transfer.newCode()).aes, sealed) }

        // Types survive the trip; apply clears keys missing from the backup and leaves other files alone.
        app.getSharedPreferences("makan_saved", 0).edit().putString("s", "x").putInt("i", 7).putLong("l", 1L shl 40)
            .putBoolean("b", true).putFloat("f", 1.5f).putStringSet("set", setOf("a", "b")).commit()
        app.getSharedPreferences("makan_voice", 0).edit().putString("keep", "me").commit()
        app.getSharedPreferences("makan_transfer", 0).edit().putString("code", "C").commit()
        // Round-trips through a string, as an upload would.
        val backup = JSONObject(Transfer.bundle(app).toString())
        assertFalse(backup.toString().contains("\"code\""))
        // makan_voice is missing from the backup, so apply must leave that file as it is.
        backup.getJSONObject("files").remove("makan_voice")
        // "extra" isn't in the backup, so apply must remove it.
        app.getSharedPreferences("makan_saved", 0).edit().clear().putString("extra", "gone").commit()
        app.getSharedPreferences("makan_voice", 0).edit().putString("keep", "changed").commit()
        Transfer.apply(app, backup)
        val saved = app.getSharedPreferences("makan_saved", 0).all
        // Each value keeps its type: the Int stays an Int, the Long above 2³¹ stays a Long, and
        // the Float stays a Float.
        assertEquals(mapOf("s" to "x", "i" to 7, "l" to (1L shl 40), "b" to true, "f" to 1.5f, "set" to setOf("a", "b")), saved)
        assertEquals("changed", app.getSharedPreferences("makan_voice", 0).getString("keep", null))
    }

    @Test
    fun probeNoticeAsksAgainOnlyOldDeclines() {
        val p = app.getSharedPreferences("makan_probe", 0)
        assertTrue(Probe.needsNotice(app))
        p.edit().putInt("notice", Probe.NOTICE_VERSION).putBoolean("enabled", false).putInt("asked", 1)
            .putLong("no_at", System.currentTimeMillis() - 29 * day).commit()
        assertFalse(Probe.needsNotice(app))
        p.edit().putLong("no_at", System.currentTimeMillis() - 31 * day).commit()
        // Past 30 days a single decline is asked about once more.
        assertTrue(Probe.needsNotice(app))
        p.edit().putInt("asked", 2).commit()
        // After a second ask, a decline is final.
        assertFalse(Probe.needsNotice(app))
        // A newer notice version asks everyone, and pauses sharing until answered.
        p.edit().putBoolean("enabled", true).putLong("no_at", 0).putInt("notice", Probe.NOTICE_VERSION - 1).commit()
        assertTrue(Probe.needsNotice(app))
        // Until the newer notice is answered, sharing reads as off even though it is stored as on.
        assertFalse(Probe.enabled(app))
    }

    @Test
    fun tripTrimmerKeepsTheEdgesBack() {
        val t = TripTrimmer()
        // 110 m east per step, so fix i sits i × 110 m from the start.
        val step = 110.0 / 111_320.0 // 110 m east on the equator
        val out = (0..10).map { i -> t.add(i * step, 0.0, time = i.toLong()).map { it.time } }
        // Nothing until 300 m from the start; then each fix waits for 300 m more of driving.
        assertTrue(out.take(6).all { it.isEmpty() })
        // At 660 m the fix at 330 m (time 3), the first past 300 m, is 330 m behind and goes out.
        // Times 0–2 lie within 300 m of the start and never do.
        assertEquals(listOf(3L), out[6])
        // At 1 100 m the fix at 770 m is released; the one at 880 m is only 220 m back.
        assertEquals(listOf(7L), out[10])
        // Going back near the start keeps the trip going.
        assertEquals(listOf(8L, 9L, 10L), t.add(0.0, 0.0, time = 11).map { it.time })
    }

    @Test
    fun updateOfferRules() {
        // The running build counts as 29 here: 29 isn't newer, and 30 is.
        assertFalse(Updates.isNewer(Updates.Latest(29, "0.2.27", "")))
        assertTrue(Updates.isNewer(Updates.Latest(30, "0.2.28", "")))
        // A snooze on the same code lasts exactly one day.
        assertFalse(Updates.offer(30, laterCode = 30, laterAt = 0, now = day - 1))
        assertTrue(Updates.offer(30, laterCode = 30, laterAt = 0, now = day))
        // A higher code than the one snoozed is offered at once.
        assertTrue(Updates.offer(31, laterCode = 30, laterAt = 0, now = 1))
        assertFalse(Updates.due(lastCheck = 0, now = Updates.CHECK_MS - 1))
    }

    /** Served over https on loopback (SelfUpdate only fetches https) with a throwaway certificate. */
    @Test
    fun selfUpdateQueuesOneVerifiedApk() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        val ks = File(dir, "k.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "t", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-keystore", ks.path,
            "-storepass", "secret", "-storetype", "PKCS12").redirectErrorStream(true).start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            // The same store serves as both key and trust material.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        }
        val apk = ByteArray(100_000) { it.toByte() }
        // Port 0 takes any free port on loopback.
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { o -> o.write(apk) } }
            start()
        }
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HttpsURLConnection has to trust the self-signed certificate; the old factory is put back
        // in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            val url = "https://127.0.0.1:${https.address.port}/app.apk"
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            // The queue lives under noBackupFilesDir.
            val queue = File(app.noBackupFilesDir, "update")
            // A wrong hash queues nothing and leaves no part file behind.
            assertFalse(runBlocking { SelfUpdate.download(app, Updates.Latest(30, "0.2.28", "", url, "0".repeat(64))) })
            assertEquals(0, SelfUpdate.readyCode(app))
            assertTrue(queue.list()!!.isEmpty())
            // An upper-case hash is accepted, so the comparison ignores case.
            assertTrue(runBlocking { SelfUpdate.download(app, Updates.Latest(30, "0.2.28", "", url, sha.uppercase())) })
            assertEquals(30, SelfUpdate.readyCode(app))
            // One queued APK: it stays while newer than the running build and goes once it isn't.
            SelfUpdate.tidy(app, current = 29)
            // Still newer than build 29, so it stays.
            assertEquals(listOf("update.apk"), queue.list()!!.toList())
            SelfUpdate.tidy(app, current = 30)
            assertEquals(0, SelfUpdate.readyCode(app))
            // readyCode 0 means nothing is queued, and that is never kept.
            assertFalse(SelfUpdate.keep(0, 29))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory); https.stop(0); dir.deleteRecursively()
        }
    }
}
