/*
 * Submits a yes or no fixture answer as a contributor and hands a thanks string to done.
 */
package my.alrilix.app

import kotlinx.coroutines.CoroutineScope

internal class AnswerFixtureJob(
    private val done: (String) -> Unit,
    private val contribute: Contribute,
    private val fixture: Fixture,
    private val yes: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are caught and dropped, so done runs only on success.
        runCatching {
            contribute.asContributor(AnswerFixtureRequest(contribute, fixture, yes))
        }.onSuccess { done(contribute.activity.getString(R.string.thanks_answer)) }
    }
}
