/*
 * Builds a dialog form: labelled inputs and a hidden error line stack vertically in body, which
 * dialog wraps in a ScrollView and shows. onSubmit and busy act on the returned, already shown
 * dialog, and dialog can run only once per Form, since body can have just one parent.
 */
package my.alrilix.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * A small dialog form — labelled fields and somewhere for an error to go.
 */
internal class Form(private val context: AppCompatActivity) {

    /**
     * Fields and the error line are appended in call order.
     */
    val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(4))
    }

    /**
     * Converts dp to pixels, truncated: 20 dp at density 2.75 gives 55.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    fun add(label: Int?, view: View) {
        label?.let {
            body.addView(TextView(context).apply {
                setText(it)
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.muted))
                setPadding(0, dp(8), 0, 0)
            })
        }
        body.addView(view)
    }

    fun field(label: Int?, value: String = "") = EditText(context).apply {
        setSingleLine()
        setText(value)
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        add(label, this)
    }

    fun error() = TextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.error))
        setPadding(0, dp(8), 0, 0)
        // GONE takes no space until showError reveals it.
        visibility = View.GONE
        body.addView(this)
    }

    fun showError(view: TextView, text: String) {
        view.text = text
        view.visibility = View.VISIBLE
        // The request climbs to the ScrollView, which scrolls the error into view.
        view.parent.requestChildFocus(view, view)
    }

    fun dialog(title: Any, submit: Int): AlertDialog {
        val builder = AlertDialog.Builder(context)
        // An Int is taken as a string resource; anything else must be a CharSequence or the cast
        // throws.
        when (title) {
            is Int -> builder.setTitle(title)
            else -> builder.setTitle(title as CharSequence)
        }
        // With a null listener, a submit tap only dismisses the dialog until onSubmit replaces it.
        return builder
            .setView(ScrollView(context).apply { addView(body) })
            .setPositiveButton(submit, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Hand the positive button to [action] in place of the builder's default,
     * which would dismiss the dialog on every tap.
     */
    fun onSubmit(dialog: AlertDialog, action: () -> Unit) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { action() }
    }

    /**
     * Disable the positive button while [on], so the form cannot be resubmitted.
     */
    fun busy(dialog: AlertDialog, on: Boolean) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !on
    }
}
