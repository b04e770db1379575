package my.alrilix.app

import org.json.JSONObject

suspend fun submitPhoto(token: String, contribute: Contribute, created: JSONObject, photoBytes: ByteArray): JSONObject {
    // Throws JSONException before any upload if created lacks a numeric "id".
    val id = created.getLong("id")
    return contribute.api.uploadPhoto(token, id, photoBytes)
}
