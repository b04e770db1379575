/*
 * Forwards id and surface to the api's arrival confirmation and returns its JSON response
 * unchanged.
 */
package my.alrilix.app

import org.json.JSONObject

internal suspend fun confirmArrivalRequest(
    activity: MainActivity,
    id: Long,
    surface: String,
): JSONObject = activity.api.confirmArrival(surface, id)
