package my.alrilix.app

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * Saves the home from the form as a contributor. On success the activity is
 * told the saved home; on failure the save button is enabled again and an
 * error message is shown.
 *
 * @param activity The activity the form belongs to
 * @param save The save button
 * @param error The error textview, made visible when saving fails
 * @param states The spinner for states
 * @param taman The autocompletetextview for taman
 * @param street The autocompletetextview for street
 * @param number The house number, passed to saveHome after the street
 * @param postcode The edittext for the postcode
 * @param at The position of the home
 */

class FillFormSave(
    private val activity: HomeSetupActivity,
    private val save: Button,
    private val error: TextView,
    private val states: Spinner,
    private val taman: AutoCompleteTextView,
    private val street: AutoCompleteTextView,
    private val number: String,
    private val postcode: EditText,
    private val at: LonLat,
) {

    suspend fun submit() {
        try {
            // A blank taman or postcode is sent as null. Accuracy is sent only when the current
            // fix reports one.
            val home = activity.contribute.asContributor { token ->
                activity.api.saveHome(
                    token,
                    states.selectedItem as String,
                    taman.text.toString().trim().ifEmpty { null },
                    street.text.toString().trim(),
                    number,
                    postcode.text.toString().trim().ifEmpty { null },
                    at,
                    activity.fix?.takeIf { it.hasAccuracy() }?.accuracy,
                )
            }
            // Reached only when saveHome returns without throwing.
            activity.done(home)
        } catch (e: ApiException) {
            // Re-enabled so the user can retry.
            save.isEnabled = true
            activity.count("fail:${Funnel.failCode(e)}")
            // Count consecutive server faults.
            activity.serverFails = if (HomeGate.serverFault(e)) activity.serverFails + 1 else 0
            activity.offerLaterIf(e)
            // Any unlisted code falls back to the generic message.
            error.setText(when (e.code) {
                "bad_postcode" -> R.string.home_err_postcode
                "bad_street" -> R.string.home_err_street
                "bad_housenumber" -> R.string.home_err_number
                "network" -> R.string.home_err_network
                else -> R.string.home_err_other
            })
            error.visibility = View.VISIBLE
        }
    }
}
