package my.alrilix.app

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class ChargerVisibilityListener(
    private val chargerFields: Ref.ObjectRef<ChargerFields>,
) : AdapterView.OnItemSelectedListener {
    // Charger fields are shown only when the "ev_charging" group is selected; position 0 is the placeholder entry.
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Throws the same error as an unset lateinit if a selection arrives before chargerFields
        // is assigned.
        val fields = chargerFields.element
            ?: throw UninitializedPropertyAccessException("lateinit property chargerFields has not been initialized")
        // Entries are offset by one, so pos 3 checks GROUPS[2]; the pos > 0 test keeps the
        // placeholder from reading GROUPS[-1].
        fields.view.visibility = if (pos > 0 && Contribute.GROUPS[pos - 1] == "ev_charging") View.VISIBLE else View.GONE
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
