package my.alrilix.app

import org.json.JSONObject

/** Report a speed bump at the given spot. */
internal suspend fun Contribute.reportBumpMessage(message: String, at: LonLat): JSONObject =
    api.reportBump(message, at)
