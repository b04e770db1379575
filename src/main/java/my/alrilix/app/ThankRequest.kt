/*
 * A token-taking thank request, so asContributor can retry it unchanged with a fresh token.
 */
package my.alrilix.app

import org.json.JSONObject

internal class ThankRequest(private val contribute: Contribute, private val eventId: Long) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject =
        contribute.api.thank(token, eventId)
}
