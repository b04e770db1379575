package my.alrilix.app

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Extracts a coordinate (and optional place name) from anything a user
 * shares to this app: /p/ share links, map URLs, geo: and navigation URIs,
 * or a bare lat,lon pair.
 *
 * Short links are never expanded; they are detected by [isShortLink]. Only
 * valid WGS84 coordinates are accepted.
 */
object ShareLink {
  /**
   * parse sets either a point, optionally named, or a query, never both.
   */
  data class Shared(val at: LonLat? = null, val name: String? = null, val query: String? = null)

  // A decimal number with 1-3 integer digits.
  private const val NUM = """-?\d{1,3}(?:\.\d+)?"""

  private val PAIR = Regex("""($NUM)\s*,\s*($NUM)""")
  private val KEYED = Regex(
    """(?:[?&](?:q|query|ll|sll|destination|daddr|center)=|/@|/place/)""" +
      """($NUM)(?:,|%2C)\s*($NUM)""",
    RegexOption.IGNORE_CASE,
  )
  private val OURS =
    Regex("""share\.example/p/($NUM),($NUM)(?:\?n=([^\s&#]*))?""", RegexOption.IGNORE_CASE)
  /**
   * mlat must come before mlon, and the lazy match takes the nearest mlon.
   */
  private val OSM_PARAMS = Regex("""mlat=($NUM).*?mlon=($NUM)""")
  private val OSM_HASH = Regex("""#map=\d+(?:\.\d+)?/($NUM)/($NUM)""")
  private val GEO = Regex("""^geo:($NUM),($NUM)(?:[;?].*)?$""", RegexOption.IGNORE_CASE)
  private val NAV = Regex("""^(?:google\.navigation:|waze:(?://)?/?\??)(.*)$""", RegexOption.IGNORE_CASE)
  private val NAV_PARAM = Regex("""(?:^|[?&])(q|ll|daddr|destination)=([^&]*)""", RegexOption.IGNORE_CASE)
  private val GEO_Q = Regex("""[?&]q=([^&]*)""", RegexOption.IGNORE_CASE)

  private fun point(lat: String, lon: String): LonLat? {
    val y = lat.toDoubleOrNull() ?: return null
    val x = lon.toDoubleOrNull() ?: return null
    if (y !in -90.0..90.0 || x !in -180.0..180.0) return null
    if (y == 0.0 && x == 0.0) return null // GPS null island, not a real point
    return LonLat(x, y)
  }

  /**
   * Malformed percent escapes throw, so the raw text is kept.
   */
  private fun decode(s: String): String =
    try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

  fun parse(text: String?): Shared? {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return null

    // geo: URI; a q= with a leading pair (and optional "(label)") wins over the path coordinates.
    GEO.find(t)?.let { m ->
      val q = GEO_Q.find(t)?.groupValues?.get(1)?.let { decode(it) }?.trim()
      if (!q.isNullOrEmpty()) {
        val pair = PAIR.find(q)
        // The pair must open the q value. A pair later in the text, such as numbers in an address,
        // is neither coordinates nor a query, so the geo path coordinates are used.
        if (pair != null && pair.range.first == 0) {
          point(pair.groupValues[1], pair.groupValues[2])?.let {
            val nm = Regex("""\((.+)\)\s*$""").find(q)?.groupValues?.get(1)?.trim()
            return Shared(at = it, name = nm?.takeIf { n -> n.isNotEmpty() })
          }
        } else if (pair == null) return Shared(query = q) // search query, no coords
      }
      return point(m.groupValues[1], m.groupValues[2])?.let { Shared(at = it) }
    }

    NAV.find(t)?.let { return nav(it.groupValues[1]) }

    // Our own share link is checked before the generic patterns.
    OURS.find(t)?.let { m ->
      point(m.groupValues[1], m.groupValues[2])?.let {
        // With no n= the group is empty, which gives a null name. The 80-character cap matches
        // url().
        return Shared(at = it, name = decode(m.groupValues[3]).trim().take(80).ifEmpty { null })
      }
    }

    // OSM marker pin (mlat/mlon) is tried before the viewport (#map=zoom/lat/lon).
    for (rx in listOf(OSM_PARAMS, OSM_HASH, KEYED)) {
      rx.find(t)?.let { m -> point(m.groupValues[1], m.groupValues[2])?.let { return Shared(at = it) } }
    }

    // Last resort: the first valid bare comma pair anywhere.
    for (m in PAIR.findAll(t)) {
      point(m.groupValues[1], m.groupValues[2])?.let { return Shared(at = it) }
    }

    return null
  }

  // Later duplicates of a param win.
  private fun nav(query: String): Shared? {
    // Keys are lowercased, so Q= and q= collapse into one entry.
    val p = NAV_PARAM.findAll(query).associate {
      it.groupValues[1].lowercase() to decode(it.groupValues[2]).trim()
    }
    // Fixed priority, whatever order the params appear in.
    for (key in listOf("ll", "q", "daddr", "destination")) {
      val v = p[key]?.takeIf { it.isNotEmpty() } ?: continue
      val pair = PAIR.find(v)
      if (pair != null && pair.range.first == 0) {
        point(pair.groupValues[1], pair.groupValues[2])?.let { return Shared(at = it) }
      }
      // Only ll is skipped when it has no valid leading pair. Any other non-empty key ends the
      // search as a text query, even one holding an out-of-range pair.
      if (key != "ll") return Shared(query = v)
    }
    return null
  }

  /** Whether the text holds a map short link, which needs a network trip to be readable. */
  fun isShortLink(text: String): Boolean =
    Regex("""https?://(?:maps\.app\.goo\.gl|goo\.gl/maps|g\.co/kgs)/\S+""", RegexOption.IGNORE_CASE).containsMatchIn(text)

  /** The shareable link for a point, with an optional place-name pin label. */
  fun url(at: LonLat, name: String? = null): String {
    // Locale.US keeps the decimal point, since a comma decimal would break the OURS pattern on
    // re-parsing. Lat comes first, e.g. lat 3.139, lon 101.6869 gives /p/3.13900,101.68690.
    val base = String.format(Locale.US, "https://share.example/p/%.5f,%.5f", at.lat, at.lon)
    val label = name?.trim()?.takeIf { it.isNotEmpty() } ?: return base
    // URLEncoder gives + for spaces; emit %20 instead.
    return base + "?n=" + URLEncoder.encode(label.take(80), "UTF-8").replace("+", "%20")
  }
}
