/*
 * Asks for confirmation before leaving the app with a two-button dialog.
 */
package my.alrilix.app

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Ask before closing the app.
 */
object ExitConfirm {
    fun ask(activity: Activity) {
        // Confirming finishes this activity and those below it in its task; cancel only dismisses.
        AlertDialog.Builder(activity)
            .setMessage(R.string.exit_confirm)
            .setPositiveButton(R.string.exit_app) { _, _ -> activity.finishAffinity() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
