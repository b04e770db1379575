/*
 * Downloads a sponsor logo from the client's base URL and gives its bytes or null; a foreign path,
 * a non-200 reply, a non-PNG type, an oversized body or any thrown error all become null.
 */
package my.alrilix.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brand logo: a PNG from the API's own logo path only, never another URL.
 * Anything over 200,000 bytes is dropped. */
internal suspend fun Api.adLogo(path: String): ByteArray? = withContext(Dispatchers.IO) {
    if (!path.startsWith("/api/ads/logo/")) return@withContext null
    runCatching {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        try {
            if (conn.responseCode != 200) return@runCatching null
            val ct = conn.contentType ?: return@runCatching null
            if (!ct.startsWith("image/png")) return@runCatching null
            conn.inputStream.use { input ->
                val bytes = input.readBytes()
                // The whole body is read before the check, so a 200,001-byte logo is downloaded in
                // full and then dropped.
                if (bytes.size > 200_000) null else bytes
            }
        } finally {
            // Runs on every exit, the early null returns included.
            conn.disconnect()
        }
    }.getOrNull()
}
