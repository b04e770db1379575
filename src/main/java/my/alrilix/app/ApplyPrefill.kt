package my.alrilix.app

import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText

// Fills blank address fields with the server's suggestions for the location; a failed lookup is ignored.
internal suspend fun applyPrefill(
    c: Contribute, street: AutoCompleteTextView, postcode: EditText,
    city: EditText, state: EditText, at: LonLat,
) {
    // An exception or a null reply returns before any field is touched.
    val p = runCatching { c.api.prefill(at) }.getOrNull() ?: return
    // Only the first suggested street is filled in; an empty list leaves the field blank.
    if (street.text.isBlank()) p.streets.firstOrNull()?.let(street::setText)
    // Suggestions are attached as a dropdown even when the street already had text.
    street.setAdapter(
        ArrayAdapter(
            c.activity, android.R.layout.simple_dropdown_item_1line, p.streets,
        ),
    )
    if (postcode.text.isBlank()) p.postcode?.let(postcode::setText)
    if (city.text.isBlank()) p.city?.let(city::setText)
    if (state.text.isBlank()) p.state?.let(state::setText)
}
