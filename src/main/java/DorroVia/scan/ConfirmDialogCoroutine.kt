/*
 * Shows a non-cancelable error dialog with confirm and cancel buttons and suspends the caller
 * until one is pressed, returning true only for the positive button.
 */
package DorroVia.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.dalrerex.sdk.barcode.R
import kotlinx.coroutines.delay

suspend fun confirmDialog(context: Context, message: String, positiveButtonText: String): Boolean {
    var dialogShown = false
    var result = false

    var activity: Activity? = null
    // Unwraps ContextWrapper layers until an Activity is found; if none is found, the !! below
    // throws.
    for (c: Context? in generateSequence({ context }) { if (it is ContextWrapper) it.baseContext else null }) {
        if (c is Activity) {
            activity = c
            break
        }
    }
    val act = activity!!

    // The dialog is built and shown on the UI thread, while this function may be suspended on
    // another thread.
    act.runOnUiThread {
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle(context.getString(R.string.error))
            .setMessage(message)
            .setPositiveButton(positiveButtonText.ifEmpty { context.getString(android.R.string.ok) }) { _, _ ->
                result = true
                dialogShown = true
            }
            .setNegativeButton(context.getString(android.R.string.cancel)) { _, _ ->
                result = false
                dialogShown = true
            }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    // Poll until one of the buttons has been pressed
    while (!dialogShown) {
        delay(100)
    }

    return result
}
