package my.alrilix.app

import org.json.JSONArray
import org.json.JSONObject

/** Only an https URL on the ad site or a mailto: to its address may become the info-sheet link. */
val AD_LINK = Regex(
    "^(https://(www\\.)?adsite\\.example(/\\S*)?" +
        "|mailto:contact@adsite\\.example(\\?\\S*)?)$")

/** Keeps the first alert of each kind, in list order. */
fun List<WeatherAlert>.firstOfEachKind(): List<WeatherAlert> =
    distinctBy { it.kind }

/**
 * Only the first item counts. A missing items array, a non-object first item or a first card that
 * fails to parse all give null.
 */
fun parseAdCard(json: JSONObject): AdCard? {
    val items = json.optJSONArray("items") ?: return null
    return adCardOf(items.optJSONObject(0) ?: return null)
}

fun parseAdCards(json: JSONObject): List<AdCard> {
    val items = json.optJSONArray("items") ?: return emptyList()
    return buildList {
        for (i in 0 until items.length()) {
            // Non-object items and cards that fail to parse are skipped, and the rest keep their
            // order.
            adCardOf(items.optJSONObject(i) ?: continue)?.let(::add)
        }
    }
}

/** One card from its API shape; a card without a campaign id is no card.
 * Branch rows that survive the parse stay; the rest are skipped, not faked. */
private fun adCardOf(o: JSONObject): AdCard? = runCatching {
    // A card with no branches array gets an empty branch list.
    val arr = o.optJSONArray("branches") ?: JSONArray()
    val branches = (0 until arr.length()).mapNotNull { i ->
        runCatching {
            val b = arr.getJSONObject(i)
            AdBranch(
                name = b.getString("name"),
                osmRef = b.getString("ref"),
                group = b.optString("grp"),
                at = LonLat(b.getDouble("lon"), b.getDouble("lat")),
                distanceM = b.getLong("distance_m"),
            )
        }.getOrNull()
    }
    // A missing required field or a bad color drops the whole card. A logo or link that fails its
    // check becomes null instead.
    AdCard(
        campaignId = o.getLong("campaign_id"),
        brand = o.getString("brand"),
        brandName = o.getString("brand_name"),
        short = o.getString("short").take(3),
        color = hexColor(o.getString("color")),
        logoPath = o.optString("logo").takeIf { it.startsWith("/api/ads/logo/") },
        category = o.optString("category"),
        name = o.optString("title"),
        text = o.optString("body"),
        branches = branches,
        link = o.optString("link").takeIf { AD_LINK.matches(it) },
    )
}.getOrNull()

fun hexColor(text: String): Int {
    // Only "#" plus six hex digits passes. Anything else throws, and the callers' runCatching
    // turns that into a dropped card or pin.
    require(text.matches(Regex("#[0-9A-Fa-f]{6}")))
    // Alpha is forced to opaque, so "#1A2B3C" becomes 0xFF1A2B3C, which is a negative Int.
    return (text.substring(1).toLong(16) or 0xFF000000L).toInt()
}

/** Tolerant like [parseAdCard]: a malformed pin drops out, the pins stay. */
fun parseAdPins(json: JSONObject): AdPins {
    val items = json.optJSONArray("items") ?: JSONArray()
    val pins = (0 until items.length()).mapNotNull { i ->
        runCatching {
            val p = items.getJSONObject(i)
            AdPin(
                campaignId = p.getLong("campaign_id"),
                brand = p.getString("brand"),
                brandName = p.getString("brand_name"),
                short = p.getString("short").take(3),
                color = hexColor(p.getString("color")),
                name = p.getString("name"),
                osmRef = p.getString("ref"),
                group = p.optString("grp"),
                at = LonLat(p.getDouble("lon"), p.getDouble("lat")),
                logoPath = p.optString("logo").takeIf { it.startsWith("/api/ads/logo/") },
            )
        }.getOrNull()
    }
    // A missing valid_s means 300. Other values are clamped, so 10 becomes 30 and 7200 becomes
    // 3600.
    return AdPins(pins, json.optInt("valid_s", 300).coerceIn(30, 3600))
}
