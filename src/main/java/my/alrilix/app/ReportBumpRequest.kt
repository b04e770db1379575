package my.alrilix.app

import org.json.JSONObject

/** Report a speed bump at the given spot. */
internal suspend fun Contribute.reportBumpRequest(token: String, at: LonLat): JSONObject =
    api.reportBump(token, at)
