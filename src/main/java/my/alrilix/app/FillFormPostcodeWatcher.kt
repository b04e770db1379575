/*
 * Reruns the postcode check whenever the postcode box is edited, handing the activity's check the
 * place map, state spinner, postcode box, town label and home choices it was built with; only the
 * after-change callback does any work.
 */
package my.alrilix.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * Runs the postcode check again after every edit of the postcode box.
 */

class FillFormPostcodeWatcher(
    private val places: Map<String, List<Postcodes.Place>>,
    private val states: Spinner,
    private val postcode: EditText,
    private val postTown: TextView,
    private val choices: HomeChoices
) : TextWatcher {

    /**
     * Left empty, because the check needs the finished text.
     */
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Runs after each edit is applied, so the check reads the new postcode from the box.
        HomeSetupActivity.checkPostcode(
            places,
            states,
            postcode,
            postTown,
            choices,
            true
        )
    }
}
