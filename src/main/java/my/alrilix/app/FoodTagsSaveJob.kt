/*
 * Runs the tag save as a coroutine body, with the request going through asContributor. On success
 * it closes the dialog, shows a thanks notice with the updated agree count and passes the fresh
 * tags to onSaved. On failure the form reopens with a message.
 */
package my.alrilix.app

import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope

internal class FoodTagsSaveJob(private val contribute: Contribute, private val dialog: AlertDialog, private val onSaved: (FoodTags) -> Unit, private val form: Form, private val errorView: TextView, private val ref: String, private val all: List<String>, private val dish: EditText?, private val picked: Set<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fresh = contribute.asContributor(FoodTagsSave(contribute, ref, all, dish, picked))
            dialog.dismiss()
            contribute.notice(contribute.activity.getString(R.string.ft_thanks, fresh.agree))
            onSaved(fresh)
        } catch (e: ApiException) {
            // Unlocks the form so the user can correct the input and submit again.
            form.busy(dialog, false)
            val activity = contribute.activity
            // Unknown codes fall back to e_other, and a missing limit shows as 0. Only
            // ApiException is caught, so other exceptions leave the form locked.
            val msg = when (e.code) {
                "not_food" -> activity.getString(R.string.ft_not_food)
                "dish_not_allowed" -> activity.getString(R.string.ft_dish_bad)
                "dish_too_long" -> activity.getString(R.string.ft_dish_long)
                "rate_limited" -> activity.getString(R.string.e_rate_limited, e.details.optInt("limit"))
                "network" -> activity.getString(R.string.offline)
                else -> activity.getString(R.string.e_other)
            }
            form.showError(errorView, msg)
        }
    }
}
