/*
 * Splits a phrase into ordered parts and flags each one as Thai, marked (malay) or plain. Thai
 * runs are cut out first, and each gap between them goes to splitLatin, which picks a strategy by
 * language code. byScript and byNames only collect index ranges; cut turns those ranges into
 * alternating plain and marked parts. It then drops parts that have no letter or digit and trims
 * the rest.
 */
package my.alrilix.app

/**
 * Splits a phrase into parts, marking place names (malay) and Thai runs (thai).
 */
object VoiceParts {

    /**
     * In zh and yue text, malay is also set on Latin runs, not only on Malay names.
     */
    data class Part(val text: String, val malay: Boolean, val thai: Boolean = false)

    /**
     * Thai runs become their own parts. The rest is split by language: ms is kept
     * whole, zh and yue mark Latin runs, all others mark known names and Malay
     * place names.
     */
    fun split(text: String, lang: String, names: Collection<String> = emptyList()): List<Part> {
        if (THAI_RUN.find(text) != null) {
            val out = mutableListOf<Part>()
            var at = 0
            for (m in THAI_RUN.findAll(text)) {
                if (m.range.first > at) out += splitLatin(text.substring(at, m.range.first), lang, names)
                out += Part(m.value, malay = false, thai = true)
                at = m.range.last + 1
            }
            if (at < text.length) out += splitLatin(text.substring(at), lang, names)
            // This also filters and trims the whole-text part from the ms branch, which splitLatin
            // returns untouched.
            return out.filter { p -> p.text.any { it.isLetterOrDigit() } }
                .map { p -> p.copy(text = p.text.trim()) }
        }
        return splitLatin(text, lang, names)
    }

    private fun splitLatin(text: String, lang: String, names: Collection<String>): List<Part> {
        return when (lang) {
            "ms" -> listOf(Part(text, false))
            "zh", "yue" -> byScript(text)
            else -> byNames(text, names)
        }
    }

    private fun byScript(text: String): List<Part> =
        cut(text, LATIN_RUN.findAll(text)
            .filter { it.value.count(Char::isLetter) >= 2 || ROAD_REF.matches(it.value) }
            .map { it.range }.toList())

    private fun byNames(text: String, names: Collection<String>): List<Part> {
        val ranges = mutableListOf<IntRange>()

        // Known names first, longest first, without overlaps.
        for (name in names.filter { it.length >= 3 }.distinct().sortedByDescending { it.length }) {
            var at = 0
            while (true) {
                val i = text.indexOf(name, at)
                if (i < 0) break
                val r = i until i + name.length
                if (ranges.none { r.first <= it.last && it.first <= r.last }) ranges += r
                // The search resumes past the match, so every occurrence of the name is tried.
                at = i + name.length
            }
        }

        // Then anything matching a Malay place-name pattern, minus trailing dots and commas.
        for (m in MALAY_START.findAll(text)) {
            // The end moves back past trailing dots and commas: "Jalan Ampang." matches 0..12 with
            // length 13 and trims to 12, so the range ends at 12-13+12=11.
            val r = m.range.first..(m.range.last - m.value.length + m.value.trimEnd('.', ',').length)
            if (ranges.none { r.first <= it.last && it.first <= r.last }) ranges += r
        }
        // cut walks left to right and needs the ranges in start order.
        return cut(text, ranges.sortedBy { it.first })
    }

    private fun cut(text: String, malay: List<IntRange>): List<Part> {
        val out = mutableListOf<Part>()
        var at = 0
        for (r in malay) {
            if (r.first > at) out += Part(text.substring(at, r.first), false)
            out += Part(text.substring(r.first, r.last + 1), true)
            at = r.last + 1
        }
        if (at < text.length) out += Part(text.substring(at), false)
        return out.filter { it.text.any(Char::isLetterOrDigit) }.map { it.copy(text = it.text.trim()) }
    }

    /**
     * Thai letters, joined across spaces, digits, dots, slashes and hyphens, with an optional
     * trailing number such as "12/3".
     */
    private val THAI_RUN = Regex(
        "[\\u0E00-\\u0E7F]+(?:[\\s0-9./-]+[\\u0E00-\\u0E7F]+)*(?:\\s*[0-9]+(?:/[0-9]+)?)?"
    )

    private val LATIN_RUN = Regex(
        "[A-Za-z][A-Za-z0-9'’./()\\-]*(?:[ ,]+[A-Za-z0-9][A-Za-z0-9'’./()\\-]*)*"
    )

    /**
     * A place word such as "Jalan", then capitalised or numeric words and bin, binti, dan, di or
     * ke: "Jalan Tun Razak".
     */
    private val MALAY_START = Regex(
        "\\b(?:Jalan|Lebuhraya|Persiaran|Lorong|Lebuh|Lingkaran|Taman|Kampung|Bandar|Bukit|" +
        "Sungai|Simpang|Parit|Tanjung|Kuala|Pulau|Seksyen|Jambatan|Medan|Plaza Tol|Batu|" +
        "Ayer|Air|Teluk|Padang|Pekan|Pasir|Seri|Sri|Kota|Lembah|Telok|Changkat|Gombak|" +
        "Petaling|Shah Alam|Klang|Johor Bahru|Kuala Lumpur)\\b(?:\\s+(?:[A-Z0-9][A-Za-z0-9'’.\\-]*|bin|binti|dan|di|ke))*"
    )

    /**
     * One to three capitals, one to four digits and an optional capital, e.g. "FT3A".
     */
    private val ROAD_REF = Regex("[A-Z]{1,3}\\d{1,4}[A-Z]?")
}
