package my.alrilix.app

import org.json.JSONObject

/** Report an event of the given category at the given spot. */
internal suspend fun Contribute.reportEventRequest(
    token: String, category: String, at: LonLat, heading: Double?, accuracyM: Float?, key: String,
): JSONObject = api.reportEvent(token, category, at, heading, accuracyM, key)
