package my.alrilix.app

import java.security.MessageDigest

/**
 * SHA-256(token)[:12] dalam hex, dipecah 4-4-4 — nombor untuk delete akaun.
 */
internal fun deletionNumberOf(token: String): String {
    val hex = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }.substring(0, 12)
    // Twelve hex digits form three groups, e.g. "0123456789ab" becomes "0123 4567 89ab".
    return hex.chunked(4).joinToString(" ")
}
