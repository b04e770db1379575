package my.alrilix.app

import org.json.JSONObject

/**
 * Passes token and body straight to the API and returns its reply.
 */
suspend fun addPlace(token: String, c: Contribute, body: JSONObject): JSONObject =
    c.api.addPlace(token, body)
