package my.alrilix.app

import java.util.Locale

/**
 * EV-charger fact formatting: power-tier names, kW values and connector lines.
 * Tier names are kept inline per language.
 */
object Charging {

    /**
     * Keyed by language code, then by tier key: ac, fast, ultra or unknown.
     */
    private val TIER = mapOf(
        "zh" to mapOf("ac" to "慢充 AC", "fast" to "快充 DC", "ultra" to "超快充", "unknown" to "功率未知"),
        "ms" to mapOf("ac" to "Cas perlahan AC", "fast" to "Cas pantas DC", "ultra" to "Cas ultra pantas", "unknown" to "Kuasa tidak diketahui"),
        "en" to mapOf("ac" to "Slow AC", "fast" to "Fast DC", "ultra" to "Ultra-fast", "unknown" to "Power unknown"),
    )

    /**
     * Falls back to English, then to the raw tier key, so an unknown language or tier never yields
     * null.
     */
    fun tierName(tier: String, lang: String): String =
        TIER[lang]?.get(tier) ?: TIER.getValue("en")[tier] ?: tier

    /** 22.0 → "22 kW", 7.4 → "7.4 kW", always with a decimal point. */
    fun kw(v: Double): String = if (v % 1.0 == 0.0) "${v.toInt()} kW" else "%.1f kW".format(Locale.US, v)

    /** "CCS2 · 60 kW · ×2" / "Type 2 · 22 kW" / "GB/T". */
    fun connectorLine(c: Connector): String =
        listOfNotNull(c.type, c.kw?.let(::kw), c.count?.let { "×$it" }).joinToString(" · ")
}
