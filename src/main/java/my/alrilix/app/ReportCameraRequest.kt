package my.alrilix.app

import org.json.JSONObject

/** Report a camera at the given spot, with an optional heading. */
internal suspend fun Contribute.reportCameraRequest(token: String, at: LonLat, heading: Double?): JSONObject =
    api.reportCamera(token, at, heading)
