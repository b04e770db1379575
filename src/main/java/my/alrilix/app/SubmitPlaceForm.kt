package my.alrilix.app

import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Submit a new place, upload any charger photos and handle the server's requests for confirmation. */
internal suspend fun Contribute.submitPlaceForm(
    form: Form,
    error: TextView,
    dialog: AlertDialog,
    onAdded: (Place) -> Unit,
    body: JSONObject,
    confirmations: JSONObject,
    name: EditText,
    unit: EditText,
    street: AutoCompleteTextView,
    area: EditText,
    postcode: EditText,
    city: EditText,
    state: EditText,
    hours: EditText,
    query: String,
    own: CheckBox,
    spot: Ref.ObjectRef<LonLat>,
    group: Spinner,
    chargerFields: Ref.ObjectRef<ChargerFields>,
) {
    try {
        val created = asContributor { addPlace(it, this, body) }
        // If charger photos were attached, upload them to the new place (failures are non-fatal).
        val photos = chargerFields.element.photos.takeIf { body.optString("grp") == "ev_charging" } ?: emptyList()
        var photosUploaded = 0
        // Each upload is wrapped on its own, so one failed photo neither stops the rest nor undoes
        // the created place; only successes are counted for the notice.
        photos.forEach { photo -> runCatching { asContributor { submitPhoto(it, this, created, photo) } }.onSuccess { photosUploaded++ } }
        // The dialog closes only after every upload has been tried.
        dialog.dismiss()
        // Hand the created place to the caller.
        val place = Place(
            created.getString("name"), "", null, null, null,
            LonLat(created.getDouble("lon"), created.getDouble("lat")),
            "poi",
        )
        onAdded(place)
        notice(
            activity.getString(
                when {
                    // Confirmed wins over public; a reply lacking both flags is reported as
                    // pending.
                    created.optBoolean("confirmed") -> R.string.added_confirmed
                    created.optBoolean("public") -> R.string.added_public
                    else -> R.string.added_pending
                },
            ) + if (photosUploaded > 0) " " + activity.getString(R.string.added_photos, photosUploaded) else "",
        )
    } catch (e: ApiException) {
        // Re-enable the form before prompting so the user can edit or resubmit.
        form.busy(dialog, false)
        when (e.code) {
            // Possible duplicate — let the user confirm it's a new place, then resubmit with the flag set.
            "possible_duplicate" -> askDuplicate(e.details, dialog, onAdded) {
                // JSONObject.put returns the same object, so earlier confirmations stay set on
                // resubmit and a second prompt won't re-ask the first.
                placeFormSubmit(error, name, unit, street, area, postcode, city, state, hours, query, own, spot, group, chargerFields, form, dialog, onAdded, confirmations.put("confirm_not_duplicate", true))
            }
            // The pin is far from a road — confirm they meant it, then resubmit with the flag set.
            "confirm_far_from_road" -> askFar(e.details) {
                placeFormSubmit(error, name, unit, street, area, postcode, city, state, hours, query, own, spot, group, chargerFields, form, dialog, onAdded, confirmations.put("confirm_far_from_road", true))
            }
            // Show the server's reason.
            else -> form.showError(error, placeError(e))
        }
    }
}
