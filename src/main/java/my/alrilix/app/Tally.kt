/*
 * Turns a JSON object of counts into upload rows, keeping only well-formed keys from the last few
 * days.
 */
package my.alrilix.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object Tally {
    private const val LATE_DAYS = 2L

    fun key(day: String, campaignId: Long, placement: String, ref: String, kind: String) =
        listOf(day, campaignId, placement, ref, kind).joinToString("|")

    // Keys are day|campaign|placement|ref|kind. Keys older than the grace window — or
    // stamped in the future — are dropped rather than sent.
    fun rows(counts: JSONObject, today: LocalDate): JSONArray {
        val rows = JSONArray()
        for (k in counts.keys()) {
            val parts = k.split("|")
            // Keys whose parts contain a pipe split into more than five pieces and are skipped.
            if (parts.size != 5) continue
            val day = runCatching { LocalDate.parse(parts[0]) }.getOrNull() ?: continue
            // With LATE_DAYS 2, days from today minus 2 through today pass, and today minus 3 is
            // dropped.
            if (day.isBefore(today.minusDays(LATE_DAYS)) || day.isAfter(today)) continue
            // optInt yields 0 for non-numeric values, which the check below discards, and a count
            // of 750 becomes 500.
            val n = counts.optInt(k).coerceAtMost(500) // at most 500 per row
            val id = parts[1].toLongOrNull() ?: continue
            if (n <= 0) continue
            rows.put(
                JSONObject()
                    .put("day", parts[0]).put("campaign_id", id)
                    .put("placement", parts[2]).put("ref", parts[3])
                    .put("kind", parts[4]).put("n", n)
            )
        }
        return rows
    }
}
