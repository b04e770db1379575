/*
 * Sends whether a road event is still there to the API's observe call, as "still_there" or
 * "not_there".
 */
package my.alrilix.app

import org.json.JSONObject

suspend fun observeRequest(token: String, c: Contribute, eventId: Long, still: Boolean): JSONObject =
    c.api.observe(token, eventId, if (still) "still_there" else "not_there")
