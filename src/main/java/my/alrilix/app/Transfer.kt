/*
 * Backs up a fixed list of SharedPreferences files to a server under a random recovery code, and
 * restores them on another device from that code. newCode draws a code, which is kept in this
 * class's own prefs file together with the hash and time of the last upload. Keys turns the code
 * into a lookup id, a write token and an AES key. upload bundles the listed prefs into typed JSON,
 * seals it with AES-GCM and hands it to api.backupPut, and sync repeats this only when the
 * bundle's hash has changed. restore runs the path backwards: it normalizes the code, fetches by
 * id, opens the ciphertext and applies the JSON once the user confirms, with all network work
 * launched in the activity's lifecycleScope.
 */
package my.alrilix.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.DateFormat
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone transfer: one random recovery code identifies a client-encrypted backup of
 * the prefs files. The code is the only key to the content and to overwriting or
 * deleting the backup.
 */
class Transfer(
    private val activity: AppCompatActivity,
    internal val api: Api,
    private val lang: () -> String,
    internal val notice: (String) -> Unit,
) {
    /**
     * Holds only KEY_CODE, KEY_SENT_HASH and KEY_SENT_AT. This file is not in FILES, so bundle and
     * apply never read or overwrite it.
     */
    internal val prefs: SharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Registered at construction because AndroidX accepts result registrations only before the
     * activity is started. A scan that returns no contents, as when the user backs out, is
     * ignored; any text that is read goes to restore, which strips QR_PREFIX.
     */
    private val scanLauncher = activity.registerForActivityResult(ScanContract()) { res ->
        res.contents?.let { restore(it) }
    }

    /**
     * Calls lang() on each lookup, so a language change shows up in the next dialog without
     * rebuilding this object.
     */
    internal fun t(key: String): String = text(key, lang())

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(220) is 605 px.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    fun show() {
        val code = prefs.getString(KEY_CODE, null)
        // A stored code means a backup was created or restored on this device, so the code view
        // replaces the intro with its create and restore choices.
        if (code == null) {
            AlertDialog.Builder(activity)
                .setTitle(t("title"))
                .setMessage(t("intro"))
                .setPositiveButton(t("create")) { _, _ -> create() }
                .setNeutralButton(t("restore")) { _, _ -> askRestore() }
                .setNegativeButton(t("close"), null)
                .show()
        } else {
            showCode(code)
        }
    }

    private fun showCode(code: String) {
        // The dialog body is a vertical stack of instructions, QR image, grouped code and upload
        // status. It is wrapped in a ScrollView so small screens can reach all of it.
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        box.addView(TextView(activity).apply { text = t("shown") })
        box.addView(ImageView(activity).apply {
            // The QR carries QR_PREFIX before the bare code, and restore removes that prefix, so
            // scanned and typed codes reach normalize in the same shape. The bitmap is drawn at
            // the view's own pixel size, so it is not rescaled.
            setImageBitmap(qr("$QR_PREFIX$code", dp(220)))
            layoutParams = LinearLayout.LayoutParams(dp(220), dp(220)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(12)
            }
        })
        box.addView(TextView(activity).apply {
            // Shown as six dash-separated groups of four; normalize drops the dashes again when
            // the code is typed back.
            text = pretty(code)
            typeface = Typeface.MONOSPACE
            textSize = 18f
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
            setPadding(0, dp(8), 0, dp(8))
        })
        // 0 is the default when no upload has succeeded yet. create removes this key, and only
        // upload and restore set it.
        val sentAt = prefs.getLong(KEY_SENT_AT, 0L)
        box.addView(TextView(activity).apply {
            text = if (sentAt > 0L)
                String.format(t("saved_at"),
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(sentAt))
            else t("not_saved")
            textSize = 12f
        })

        AlertDialog.Builder(activity)
            .setTitle(t("title"))
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(t("close"), null)
            .setNeutralButton(t("restore")) { _, _ -> askRestore() }
            .setNegativeButton(t("delete")) { _, _ -> confirmDelete(code) }
            .show()

        // Runs after the dialog is built, so the status line shows the previous upload. upload
        // returns without a network call when the bundle's hash matches KEY_SENT_HASH.
        sync(force = false)
    }

    private fun create() {
        val code = newCode()
        // The code is stored before the upload starts, and any old hash and time are dropped. The
        // forced upload cannot be skipped by the hash check.
        prefs.edit().putString(KEY_CODE, code).remove(KEY_SENT_HASH).remove(KEY_SENT_AT).apply()
        activity.lifecycleScope.launch {
            val ok = upload(code, force = true)
            // On success, show() finds the stored code and opens the code view, whose sync then
            // sees a matching hash. On failure the code is removed again, so a code that was never
            // uploaded does not stay stored, and the next show() offers the intro.
            if (ok) show()
            else {
                prefs.edit().remove(KEY_CODE).apply()
                notice(t("offline"))
            }
        }
    }

    /** Re-upload when the backed-up prefs changed; cheap when nothing changed. */
    fun sync(force: Boolean = false) {
        // Without a stored code there is no backup to keep current, so nothing is launched.
        val code = prefs.getString(KEY_CODE, null) ?: return
        // The Boolean result is dropped; a failed upload leaves KEY_SENT_HASH unchanged, so the
        // next sync tries again.
        activity.lifecycleScope.launch { upload(code, force) }
    }

    private suspend fun upload(code: String, force: Boolean): Boolean {
        // The hash covers the plaintext JSON, not the sealed output. seal uses a fresh nonce each
        // time, so the same data would never give the same sealed bytes.
        val payload = bundle(activity).toString()
        val hash = sha256Hex(payload)
        // Returns true without contacting the server when the data matches the last successful
        // upload; force bypasses this check.
        if (!force && hash == prefs.getString(KEY_SENT_HASH, null)) return true
        val keys = Keys(code)
        // Any exception from encryption or the API call becomes false. Only a success records the
        // new hash and time, so an interrupted upload is retried on the next sync.
        return runCatching {
            api.backupPut(keys.id, keys.write, payload.toByteArray(Charsets.UTF_8).let { seal(keys.aes, it) })
        }.onSuccess {
            prefs.edit().putString(KEY_SENT_HASH, hash).putLong(KEY_SENT_AT, System.currentTimeMillis()).apply()
        }.isSuccess
    }

    private fun askRestore() {
        AlertDialog.Builder(activity)
            .setTitle(t("restore"))
            .setItems(arrayOf(
                t("scan"),
                t("type"),
            )) { _, which ->
                if (which == 0) {
                    // Item 0 opens the scanner, limited to QR codes, and its result reaches
                    // restore through scanLauncher. Any other item opens the typing dialog.
                    scanLauncher.launch(ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt(t("scan_prompt"))
                        .setBeepEnabled(false)
                        .setOrientationLocked(false))
                } else typeCode()
            }
            .show()
    }

    private fun typeCode() {
        val input = EditText(activity).apply {
            // The hint shows the grouped form that pretty produces. normalize accepts it with or
            // without dashes and in either case.
            hint = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX"
            typeface = Typeface.MONOSPACE
            setSingleLine(true)
        }
        AlertDialog.Builder(activity)
            .setTitle(t("type"))
            .setView(LinearLayout(activity).apply { setPadding(dp(24), dp(8), dp(24), 0); addView(input) })
            .setPositiveButton(t("next")) { _, _ -> restore(input.text.toString()) }
            .setNegativeButton(t("close"), null)
            .show()
    }

    private fun restore(entered: String) {
        // Scanned text starts with QR_PREFIX and typed text usually does not; removePrefix leaves
        // typed text unchanged. Anything that does not normalize to 24 alphabet characters is
        // rejected before any network call.
        val code = normalize(entered.removePrefix(QR_PREFIX)) ?: run {
            notice(t("wrong_code")); return
        }
        // Keys are derived from the normalized code, so a lowercase or dashed typed code gives the
        // same id and key as the scanned one.
        val keys = Keys(code)
        activity.lifecycleScope.launch {
            val blob = runCatching { api.backupGet(keys.id) }
            // Only an ApiException is sorted here. not_found means there is no backup under this
            // id, and any other API error is reported as offline.
            val apiError = blob.exceptionOrNull() as? ApiException
            if (apiError != null) {
                val nf = apiError.code == "not_found"
                notice(t(if (nf) "wrong_code" else "offline"))
                return@launch
            }
            // Any other failure to fetch or decrypt is reported as a wrong code.
            val backup = runCatching {
                // A wrong key or altered data fails the GCM tag check inside open and throws, as
                // does text that is not valid JSON. getOrNull turns each of these into null.
                val plain = open(keys.aes, blob.getOrThrow().getString("ciphertext")).toString(Charsets.UTF_8)
                JSONObject(plain)
            }.getOrNull()
            if (backup == null) { notice(t("wrong_code")); return@launch }
            // Nothing is written until the user confirms, because apply clears each listed prefs
            // file before refilling it.
            AlertDialog.Builder(activity)
                .setTitle(t("restore"))
                .setMessage(t("replace"))
                .setPositiveButton(t("restore_now")) { _, _ ->
                    apply(activity, backup)
                    // This device now uses the same backup. The code is stored, and the hash of
                    // the freshly applied prefs is recorded so the next sync does not upload the
                    // data it just downloaded.
                    prefs.edit().putString(KEY_CODE, code)
                        .putString(KEY_SENT_HASH, sha256Hex(bundle(activity).toString()))
                        .putLong(KEY_SENT_AT, System.currentTimeMillis()).apply()
                    Toast.makeText(activity, t("restored"), Toast.LENGTH_LONG).show()
                    // Recreated so that screens reread the replaced prefs; apply has already
                    // committed them synchronously.
                    activity.recreate()
                }
                .setNegativeButton(t("close"), null)
                .show()
        }
    }

    private fun confirmDelete(code: String) {
        AlertDialog.Builder(activity)
            .setTitle(t("delete"))
            .setMessage(t("delete_text"))
            .setPositiveButton(t("delete")) { _, _ ->
                val keys = Keys(code)
                activity.lifecycleScope.launch {
                    // Deletion needs the write token as well as the id. not_found counts as
                    // success because the backup is already gone; any other failure keeps the
                    // local code and reports offline.
                    val ok = runCatching { api.backupDelete(keys.id, keys.write) }
                        .recoverCatching { if ((it as? ApiException)?.code == "not_found") Unit else throw it }
                        .isSuccess
                    if (ok) {
                        // Clearing this class's prefs drops the code, hash and time, so show()
                        // returns to the intro. The files in FILES are left as they are.
                        prefs.edit().clear().apply()
                        notice(t("deleted"))
                    } else notice(t("offline"))
                }
            }
            .setNegativeButton(t("close"), null)
            .show()
    }

    /**
     * Derives three values from one code, each hashed with its own text prefix so they differ. id
     * names the backup, write goes with overwrite and delete calls, and aes is the 32-byte SHA-256
     * digest used directly as an AES-256 key. The API calls here pass id and write, but never the
     * code or aes.
     */
    class Keys(code: String) {
        val id: String = sha256Hex("makan-backup-id:$code")
        val write: String = sha256Hex("makan-backup-write:$code")
        val aes: ByteArray = MessageDigest.getInstance("SHA-256")
            .digest("makan-backup-key:$code".toByteArray(Charsets.UTF_8))
    }

    companion object {
        const val QR_PREFIX = "alrilix:transfer:"
        private const val PREFS = "makan_transfer"
        private const val KEY_CODE = "code"
        private const val KEY_SENT_HASH = "sent_hash"
        private const val KEY_SENT_AT = "sent_at"
        /**
         * Holds 32 symbols, one for each 5-bit value. I, L, O and U are absent, which is why
         * normalize maps them to 1, 1, 0 and V.
         */
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private const val CODE_BYTES = 15 // 120 bits → 24 base32 chars
        /**
         * One shared SecureRandom supplies both recovery codes and GCM nonces.
         */
        private val random = SecureRandom()

        /** Prefs files carried in the backup. File names are part of the backup format. */
        val FILES = listOf(
            "makan_vehicle_icon",
            "makan_saved",
            "makan_contributor",
            "makan_voice",
        )

        /**
         * Holds strings per language code. Every key that t() asks for has an English entry, which
         * text() uses when a language or key is missing.
         */
        private val TEXT: Map<String, Map<String, String>> = mapOf(
            "zh" to mapOf(
                "menu" to "\u6362\u624b\u673a",
                "title" to "\u6362\u624b\u673a",
                "intro" to "\u4e0d\u7528\u6ce8\u518c\u3001\u4e0d\u7528\u90ae\u7bb1\u3002\u5efa\u7acb\u4e00\u4e2a\u6062\u590d\u7801\uff0c\u6362\u65b0\u624b\u673a\u65f6\u626b\u7801\uff0c\u5c31\u80fd\u5e26\u8d70\uff1a\u8f66\u6b3e\u56fe\u6807\u548c\u989c\u8272\u3001\u5bb6/\u516c\u53f8/\u6536\u85cf\u548c\u6700\u8fd1\u5730\u70b9\u3001\u4f60\u7684\u8d21\u732e\u8eab\u4efd\uff08\u4f60\u52a0\u7684\u5730\u70b9\u548c\u4e0a\u62a5\uff09\u3002\n\n\u8d44\u6599\u5728\u624b\u673a\u4e0a\u52a0\u5bc6\u540e\u624d\u4e0a\u4f20\uff0c\u670d\u52a1\u5668\u8bfb\u4e0d\u5230\u5185\u5bb9\u3002\u533f\u540d\u8def\u51b5\u5206\u4eab\u4e0d\u4f1a\u8f6c\u79fb\uff0c\u65b0\u624b\u673a\u4f1a\u91cd\u65b0\u95ee\u4f60\u3002\n\n\u6062\u590d\u7801\u50cf\u5bc6\u7801\u4e00\u6837\u4fdd\u7ba1\uff1a\u4e22\u4e86\u5c31\u65e0\u6cd5\u6062\u590d\uff0c\u6211\u4eec\u4e5f\u5e2e\u4e0d\u4e86\u3002",
                "create" to "\u5efa\u7acb\u6062\u590d\u7801",
                "restore" to "\u4ece\u65e7\u624b\u673a\u6062\u590d",
                "close" to "\u5173\u95ed",
                "shown" to "\u5728\u65b0\u624b\u673a\u4e0a\uff1a\u83dc\u5355 \u2192 \u6362\u624b\u673a \u2192 \u4ece\u65e7\u624b\u673a\u6062\u590d\uff0c\u626b\u8fd9\u4e2a\u4e8c\u7ef4\u7801\u6216\u8f93\u5165\u4e0b\u9762\u7684\u7801\u3002\u8bf7\u622a\u56fe\u6216\u6284\u4e0b\u6765\u53e6\u5916\u4fdd\u5b58\u3002",
                "saved_at" to "\u52a0\u5bc6\u5907\u4efd\u66f4\u65b0\u4e8e %s",
                "not_saved" to "\u8fd8\u6ca1\u4e0a\u4f20\u6210\u529f\uff0c\u8054\u7f51\u540e\u4f1a\u81ea\u52a8\u66f4\u65b0",
                "delete" to "\u5220\u9664\u5907\u4efd",
                "delete_text" to "\u5220\u9664\u670d\u52a1\u5668\u4e0a\u7684\u52a0\u5bc6\u5907\u4efd\uff0c\u8fd9\u53f0\u624b\u673a\u4e0a\u7684\u6062\u590d\u7801\u4e5f\u4e00\u8d77\u4f5c\u5e9f\u3002\u624b\u673a\u91cc\u7684\u8d44\u6599\u4e0d\u53d7\u5f71\u54cd\u3002",
                "deleted" to "\u5907\u4efd\u5df2\u5220\u9664",
                "scan" to "\u626b\u4e8c\u7ef4\u7801",
                "type" to "\u8f93\u5165\u6062\u590d\u7801",
                "scan_prompt" to "\u5bf9\u51c6\u65e7\u624b\u673a\u4e0a\u7684\u4e8c\u7ef4\u7801",
                "next" to "\u4e0b\u4e00\u6b65",
                "replace" to "\u8fd9\u4f1a\u7528\u5907\u4efd\u53d6\u4ee3\u8fd9\u53f0\u624b\u673a\u4e0a\u7684\u8f66\u6b3e\u56fe\u6807\u3001\u6536\u85cf\u548c\u6700\u8fd1\u5730\u70b9\u3001\u8d21\u732e\u8eab\u4efd\u3002\u8def\u51b5\u5206\u4eab\u8bbe\u7f6e\u4e0d\u53d8\u3002",
                "restore_now" to "\u6062\u590d",
                "restored" to "\u5df2\u6062\u590d",
                "wrong_code" to "\u627e\u4e0d\u5230\u8fd9\u4e2a\u6062\u590d\u7801\u7684\u5907\u4efd\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u8bd5",
                "offline" to "\u8fde\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
            ),
            "ms" to mapOf(
                "menu" to "Tukar telefon",
                "title" to "Tukar telefon",
                "intro" to "Tiada pendaftaran, tiada e-mel. Buat kod pemulihan; di telefon baharu imbas kod itu untuk membawa: ikon dan warna kenderaan, rumah/kerja/kegemaran dan tempat terkini, identiti sumbangan anda (tempat dan laporan anda).\n\nData disulitkan di telefon sebelum dimuat naik; pelayan tidak boleh membacanya. Perkongsian trafik tanpa nama tidak dipindahkan; telefon baharu akan bertanya semula.\n\nSimpan kod seperti kata laluan: jika hilang, ia tidak boleh dipulihkan, dan kami juga tidak boleh membantu.",
                "create" to "Buat kod pemulihan",
                "restore" to "Pulihkan dari telefon lama",
                "close" to "Tutup",
                "shown" to "Di telefon baharu: Menu \u2192 Tukar telefon \u2192 Pulihkan dari telefon lama, imbas kod QR ini atau taip kod di bawah. Ambil tangkapan skrin atau salin dan simpan di tempat lain.",
                "saved_at" to "Salinan tersulit dikemas kini %s",
                "not_saved" to "Belum dimuat naik; akan dikemas kini apabila ada talian",
                "delete" to "Padam salinan",
                "delete_text" to "Padam salinan tersulit di pelayan; kod pemulihan di telefon ini juga tidak sah lagi. Data di telefon tidak terjejas.",
                "deleted" to "Salinan dipadam",
                "scan" to "Imbas kod QR",
                "type" to "Taip kod pemulihan",
                "scan_prompt" to "Halakan ke kod QR di telefon lama",
                "next" to "Seterusnya",
                "replace" to "Ini akan menggantikan ikon kenderaan, tempat kegemaran dan terkini, serta identiti sumbangan di telefon ini. Tetapan perkongsian trafik tidak berubah.",
                "restore_now" to "Pulihkan",
                "restored" to "Dipulihkan",
                "wrong_code" to "Tiada salinan untuk kod ini; semak dan cuba lagi",
                "offline" to "Tidak dapat menghubungi pelayan; cuba sebentar lagi",
            ),
            "en" to mapOf(
                "menu" to "Change phone",
                "title" to "Change phone",
                "intro" to "No sign-up, no e-mail. Make a recovery code; on a new phone scan it to bring along: your vehicle icon and colour, home/work/favourite and recent places, and your contributor identity (the places and reports you added).\n\nEverything is encrypted on the phone before upload; the server cannot read it. Anonymous traffic sharing is not moved; the new phone will ask again.\n\nKeep the code like a password: if it is lost, nothing can be recovered, and we cannot help.",
                "create" to "Make a recovery code",
                "restore" to "Restore from old phone",
                "close" to "Close",
                "shown" to "On the new phone: Menu \u2192 Change phone \u2192 Restore from old phone, then scan this QR code or type the code below. Take a screenshot or write it down and keep it somewhere else.",
                "saved_at" to "Encrypted copy updated %s",
                "not_saved" to "Not uploaded yet; it updates when online",
                "delete" to "Delete copy",
                "delete_text" to "Delete the encrypted copy on the server; the recovery code on this phone stops working too. What is on this phone stays.",
                "deleted" to "Copy deleted",
                "scan" to "Scan QR code",
                "type" to "Type recovery code",
                "scan_prompt" to "Point at the QR code on the old phone",
                "next" to "Next",
                "replace" to "This replaces the vehicle icon, saved and recent places, and contributor identity on this phone. Traffic sharing settings stay as they are.",
                "restore_now" to "Restore",
                "restored" to "Restored",
                "wrong_code" to "No copy found for this code; check it and try again",
                "offline" to "Cannot reach the server; try again later",
            ),
        )

        fun newCode(): String {
            val bytes = ByteArray(CODE_BYTES).also(random::nextBytes)
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            // Each byte is pushed onto buffer, and bits are drained five at a time from the top.
            // With a first byte of 0xFF, buffer is 255 and bits is 8, so one symbol (255 shr 3)
            // and 31 = 31, Z, is written and 3 bits remain. Fifteen bytes give 120 bits, a
            // multiple of 5, so nothing is left over and no padding is needed.
            for (b in bytes) {
                // High bits shift out of the Int, but at most 12 low bits are ever read, so that
                // loss never reaches the output.
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(ALPHABET[(buffer shr bits) and 31])
                }
            }
            return out.toString() // exactly 24 chars for 15 bytes
        }

        /** Accepts lowercase, confusable letters and dashes. Returns null if it cannot be a code. */
        fun normalize(raw: String): String? {
            // For example, "abcd-efgh" becomes ABCDEFGH, and o, i, l and u become 0, 1, 1 and V,
            // the symbols they are read as.
            val clean = raw.uppercase().filter(Char::isLetterOrDigit)
                .replace('O', '0').replace('I', '1').replace('L', '1').replace('U', 'V')
            // Non-ASCII letters pass the filter but fail the ALPHABET check, as does any length
            // other than 24, so both yield null.
            return if (clean.length == 24 && clean.all(ALPHABET::contains)) clean else null
        }

        /**
         * Splits the code into groups of four; 24 characters give six groups joined by five
         * dashes.
         */
        fun pretty(code: String) = code.chunked(4).joinToString("-")

        /**
         * Returns 64 lowercase hex characters, two per digest byte.
         */
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        // AES-GCM with a random 12-byte nonce, prepended to the ciphertext.
        fun seal(key: ByteArray, plain: ByteArray): String {
            // Uses GCM's usual 12-byte nonce, drawn fresh on each call because every upload under
            // one code reuses the same key.
            val nonce = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The output is the Base64 of the nonce followed by the ciphertext and its 128-bit
            // tag.
            return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain))
        }

        fun open(key: ByteArray, sealed: String): ByteArray {
            val all = Base64.getDecoder().decode(sealed)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are read as the nonce, and the rest as ciphertext plus tag.
            // doFinal throws when the tag does not verify.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, all, 0, 12))
            return cipher.doFinal(all, 12, all.size - 12)
        }

        // --- prefs export/import as typed entries ---

        fun bundle(context: Context): JSONObject {
            val files = JSONObject()
            for (name in FILES) {
                val entries = JSONObject()
                // Each file becomes an object mapping each key to a [tag, value] array. Keys are
                // sorted, and set members are sorted by string form, so unchanged prefs serialize
                // the same way and upload's hash check can skip. Floats are stored as doubles
                // under "f", and apply narrows them back.
                for ((key, value) in context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .all.toSortedMap()) {
                    when (value) {
                        is String -> entries.put(key, JSONArray().put("s").put(value))
                        is Int -> entries.put(key, JSONArray().put("i").put(value))
                        is Long -> entries.put(key, JSONArray().put("l").put(value))
                        is Boolean -> entries.put(key, JSONArray().put("b").put(value))
                        is Float -> entries.put(key, JSONArray().put("f").put(value.toDouble()))
                        is Set<*> -> entries.put(key, JSONArray().put("set").put(
                            JSONArray(value.sortedBy { it.toString() })))
                        else -> {} // unknown type: skipped
                    }
                }
                // Every listed file is written even when it is empty, so apply on the receiving
                // phone will still clear that file.
                files.put(name, entries)
            }
            // "v" marks the bundle format; apply does not read it.
            return JSONObject().put("v", 1).put("files", files)
        }

        fun apply(context: Context, bundle: JSONObject) {
            val files = bundle.getJSONObject("files")
            for (name in FILES) {
                // A file absent from the bundle is left untouched. A present file is cleared
                // first, so keys that are missing from the backup are removed.
                val entries = files.optJSONObject(name) ?: continue
                val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
                val keys = entries.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val entry = entries.getJSONArray(key)
                    // Entries with an unrecognized tag are skipped and not written.
                    when (entry.getString(0)) {
                        "s" -> editor.putString(key, entry.getString(1))
                        "i" -> editor.putInt(key, entry.getInt(1))
                        "l" -> editor.putLong(key, entry.getLong(1))
                        "b" -> editor.putBoolean(key, entry.getBoolean(1))
                        "f" -> editor.putFloat(key, entry.getDouble(1).toFloat())
                        "set" -> editor.putStringSet(key,
                            (0 until entry.getJSONArray(1).length()).map { i ->
                                entry.getJSONArray(1).getString(i)
                            }.toSet())
                    }
                }
                // commit, not apply: the caller restarts right after, so this must hit the disk.
                editor.commit()
            }
        }

        fun qr(text: String, size: Int): Bitmap {
            // QRCodeWriter is asked for a matrix of the requested width and height, so each matrix
            // cell maps to one pixel.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // Pixels are row-major: index i is column i % size and row i / size. For size 600, i =
            // 601 is column 1 of row 1.
            val pixels = IntArray(size * size) { i ->
                if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }

        /**
         * An unknown language or a missing key falls back to English. A key that English also
         * lacks makes getValue throw.
         */
        fun text(key: String, lang: String): String =
            TEXT[lang]?.get(key) ?: TEXT.getValue("en").getValue(key)
    }
}
