package my.alrilix.app

import org.json.JSONObject

/**
 * The observation is sent as "still_there" or "not_there"; no other value is possible.
 */
suspend fun observeMessage(originalTitle: String, c: Contribute, placeId: Long, still: Boolean): JSONObject =
    c.api.observe(originalTitle, placeId, if (still) "still_there" else "not_there")
