package my.alrilix.app

import org.json.JSONObject

/** Report a camera at the given spot, with an optional heading. */
internal suspend fun Contribute.reportCameraMessage(message: String, at: LonLat, heading: Double?): JSONObject =
    api.reportCamera(message, at, heading)
