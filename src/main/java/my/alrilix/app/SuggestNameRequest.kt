/*
 * Given a token, suggests the typed name, in the language chosen in the spinner, for the place
 * ref.
 */
package my.alrilix.app

import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

internal class SuggestNameRequest(
    private val contribute: Contribute,
    private val ref: String,
    private val name: EditText,
    private val codes: List<String>,
    private val language: Spinner
) : suspend (String) -> JSONObject {
    /**
     * codes must hold one code per spinner entry, in the same order.
     */
    override suspend fun invoke(token: String): JSONObject = contribute.api.suggestName(
        token,
        ref,
        name.text.toString(),
        codes[language.selectedItemPosition]
    )
}
