package my.alrilix.app

/**
 * Road text made speakable: road numbers after a slash are dropped, slashes
 * become pauses, abbreviations are written out, lettered road codes are
 * spelled letter by letter, and in Malay decimals are read with "perpuluhan".
 */
object SpeechText {

    private val ABBREVIATIONS = linkedMapOf(
        "Jln" to "Jalan",
        "Jl" to "Jalan",
        "Tmn" to "Taman",
        "Kg" to "Kampung",
        "Kpg" to "Kampung",
        "Sg" to "Sungai",
        "Bkt" to "Bukit",
        "Bt" to "Batu",
        "Lrg" to "Lorong",
        "Lbh" to "Lebuh",
        "Lbhrya" to "Lebuhraya",
        "Psn" to "Persiaran",
        "Prsn" to "Persiaran",
        "Pers" to "Persiaran",
        "Bdr" to "Bandar",
        "Tg" to "Tanjung",
        "Tgk" to "Tengku",
        "Smpg" to "Simpang",
        "Sek" to "Seksyen",
        "Kws" to "Kawasan",
        // City initials; only expanded when written in capitals (see forVoice).
        "KL" to "Kuala Lumpur",
        "JB" to "Johor Bahru",
        "PJ" to "Petaling Jaya",
    )

    private val ABBREV = Regex(
        "\\b(" + ABBREVIATIONS.keys.joinToString("|") { Regex.escape(it.removeSuffix(".")) } + ")\\.?(?=\\s|,|$|/)",
        RegexOption.IGNORE_CASE,
    )

    /** A road number following a slash; dropped before speaking. */
    private val ROAD_NUMBER_AFTER_SLASH = Regex("/(?:[A-Z]{1,3}\\s?)?\\d+[A-Z]?\\b")

    /** Lettered road codes such as "A4": the letters are spelled one by one, then the number. */
    private val ROAD_CODE = Regex("\\b([A-Z]{1,3})(\\d+[A-Z]?)\\b")

    /** Decimal numbers; in Malay the point is spoken as "perpuluhan". */
    private val DECIMAL = Regex("(\\d+)\\.(\\d+)")

    fun forVoice(text: String, lang: String): String {
        // Road numbers go before slashes become pauses, because the match needs the slash. "Jln
        // Ampang/B31" becomes "Jln Ampang".
        var s = ROAD_NUMBER_AFTER_SLASH.replace(text, "")
        s = s.replace(Regex("""\s*/\s*"""), ", ")
        s = ABBREV.replace(s) { m ->
            val key = m.groupValues[1]
            // Keys match in any case, but KL, JB and PJ expand only in capitals. "KL" gives "Kuala
            // Lumpur", while "kl" stays as written.
            ABBREVIATIONS.entries.firstOrNull { it.key.removeSuffix(".").equals(key, true) }?.value
                ?.let { if (key.length == 2 && key.uppercase() in setOf("KL", "JB", "PJ") && key != key.uppercase()) m.value else it }
                ?: m.value
        }
        // Only capital letters match, since this regex ignores no case. "FT50" becomes "F T 50".
        s = ROAD_CODE.replace(s) { m ->
            m.groupValues[1].toCharArray().joinToString(" ") + " " + m.groupValues[2]
        }
        // Malay only: "2.5" becomes "2 perpuluhan 5".
        if (lang == "ms") s = DECIMAL.replace(s) { "${it.groupValues[1]} perpuluhan ${it.groupValues[2]}" }
        // Closes gaps left by removed numbers. "Jln Ampang /B31 KL" ends as "Jalan Ampang Kuala
        // Lumpur".
        return s.replace(Regex("\\s{2,}"), " ").replace(Regex("\\s+([,.])"), "$1").trim()
    }
}
