package my.alrilix.app

import org.json.JSONObject

/** Report an EV charger's status. */
internal suspend fun Contribute.reportChargerRequest(
    token: String, id: Long, kind: String, at: LonLat,
    minutesLeft: Int?, queueLen: Int?, busy: Int?, full: Boolean?, busyBy: Map<String, Int>?,
): JSONObject = api.reportCharger(token, id, kind, at, minutesLeft, queueLen, busy, full, busyBy)
