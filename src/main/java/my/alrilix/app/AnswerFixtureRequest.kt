/*
 * Given a token, sends the fixture answer through contribute.api.answerFixture and returns its
 * JSON reply.
 */
package my.alrilix.app

import org.json.JSONObject

internal class AnswerFixtureRequest(
    private val contribute: Contribute,
    private val fixture: Fixture,
    private val yes: Boolean
) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject =
        contribute.api.answerFixture(token, fixture, yes)
}
