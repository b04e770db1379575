package my.alrilix.app

import org.json.JSONObject

suspend fun submitPhoto(originalTitle: String, c: Contribute, r: JSONObject, photoBytes: ByteArray): JSONObject {
    // Throws JSONException before any upload if r lacks a numeric "id".
    val id = r.getLong("id")
    return c.api.uploadPhoto(originalTitle, id, photoBytes)
}
