/*
 * Saves the given sponsor card as JSON in splashFile and its logo bytes in splashLogo, or deletes
 * both files when the card is null.
 */
package my.alrilix.app

import org.json.JSONObject

internal suspend fun MainActivity.saveSplashSponsor(card: AdCard?) {
    if (card == null) { splashFile.delete(); splashLogo.delete(); return }
    // The color keeps only its low 24 bits, so 0xFF336699 is stored as "#336699".
    splashFile.writeText(JSONObject()
        .put("campaign_id", card.campaignId).put("brand", card.brand)
        .put("brand_name", card.brandName).put("short", card.short)
        .put("color", String.format("#%06X", card.color and 0xFFFFFF))
        .put("category", "").put("title", card.title).put("body", card.body)
        .put("saved_at", System.currentTimeMillis())
        .apply { card.logo?.let { put("logo", it) } }.toString())
    val logo = card.logo
    if (logo == null) splashLogo.delete()
    else {
        val bytes = api.adLogo(logo)
        // A null download removes the old logo file.
        if (bytes != null) splashLogo.writeBytes(bytes) else splashLogo.delete()
    }
}
