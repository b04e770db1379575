/*
 * Submits a suggested place name from a dialog form as a contributor and shows the outcome. The
 * request reads the dialog's widgets when it runs. Success closes the dialog and posts a notice.
 * An ApiException re-enables the form and shows a message picked by its error code.
 */
package my.alrilix.app

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope

internal class SuggestNameJob(
    private val contribute: Contribute,
    private val dialog: AlertDialog,
    private val form: Form,
    private val error: TextView,
    private val ref: String,
    private val name: EditText,
    private val codes: List<String>,
    private val language: Spinner
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val v = contribute.asContributor(
                SuggestNameRequest(contribute, ref, name, codes, language)
            )
            dialog.dismiss()
            // A missing or false "public" field picks the pending notice.
            val notice = if (v.optBoolean("public")) R.string.name_public else R.string.name_pending
            contribute.notice(contribute.activity.getString(notice))
        } catch (e: ApiException) {
            // Clears the busy state so the user can correct the input and send again; exceptions
            // other than ApiException are not caught here.
            form.busy(dialog, false)
            // The limit from the error details fills the rate-limit message, and becomes 0 if it
            // is absent.
            form.showError(
                error, when (e.code) {
                    "name_required" -> contribute.activity.getString(R.string.e_name_required)

                    "not_chinese" -> contribute.activity.getString(R.string.en_not_chinese)

                    "not_latin" -> contribute.activity.getString(R.string.en_not_latin)

                    "already_exists" -> contribute.activity.getString(R.string.en_already_exists)

                    "same_as_current" -> contribute.activity.getString(R.string.en_same_as_current)

                    "not_a_place" -> contribute.activity.getString(R.string.en_not_a_place)

                    "rate_limited" -> contribute.activity.getString(R.string.e_rate_limited, e.details.optInt("limit"))

                    "network" -> contribute.activity.getString(R.string.offline)

                    else -> contribute.activity.getString(R.string.e_other)
                }
            )
        }
    }
}
