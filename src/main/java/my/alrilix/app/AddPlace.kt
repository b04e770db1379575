package my.alrilix.app

import org.json.JSONObject

/**
 * Passes originalTitle and body straight to the API and returns its reply.
 */
suspend fun addPlace(originalTitle: String, c: Contribute, body: JSONObject): JSONObject =
    c.api.addPlace(originalTitle, body)
