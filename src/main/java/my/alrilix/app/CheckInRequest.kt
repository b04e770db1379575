/*
 * Given a token, posts a check-in for one connector of a charger at a location, with optional
 * minutes, and returns the JSON reply.
 */
package my.alrilix.app

import org.json.JSONObject

internal class CheckInRequest(
    private val contribute: Contribute,
    private val charger: Charger,
    private val connector: String,
    private val at: LonLat,
    private val minutes: Int?
) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject =
        contribute.api.checkIn(token, charger.id, connector, at, minutes)
}
