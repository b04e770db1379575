package my.alrilix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MyContributionsJob(
    private val done: (JSONObject?) -> Unit,
    private val contribute: Contribute
) : suspend (CoroutineScope) -> Unit {
    /**
     * done is called exactly once, outside runCatching, so an exception thrown by done itself is
     * not caught.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed request is reported to the callback as null
        runCatching {
            contribute.asContributor(MyContributionsRequest(contribute))
        }.also { result -> done(result.getOrNull()) }
    }
}
