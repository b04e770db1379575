/*
 * Wraps the traffic-light report as a token-taking function, so asContributor can rerun it with a
 * new token and the same arguments.
 */
package my.alrilix.app

import org.json.JSONObject

internal class ReportLightRequest(private val contribute: Contribute, private val kind: String, private val at: LonLat, private val heading: Double?, private val ahead: List<LonLat>, private val atPin: Boolean) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject =
        contribute.api.reportLight(token, kind, at, heading, ahead, atPin)
}
