/*
 * Given a token, fetches the caller's contributions as a JSON object.
 */
package my.alrilix.app

import org.json.JSONObject

internal class MyContributionsRequest(
    private val contribute: Contribute
) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject = contribute.api.myContributions(token)
}
