/*
 * Logs an error and shows a single-button error dialog, suspending until it is dismissed, and
 * returns false on every path.
 */
package DorroVia.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.dalrerex.sdk.barcode.R
import kotlinx.coroutines.delay

suspend fun showError(context: Context?, msg: String, title: String?): Boolean {
    // An empty msg falls back to title for the log line, while the dialog body below always shows
    // title.
    val message = if (msg.isEmpty()) title else msg
    if (message != null) {
        Log.e("DalrerexSDK", message)
    }

    if (context == null) {
        Log.e("DalrerexSDK", "AlertHandler showError context is null")
        // Without a context no dialog can be shown, so only the log line is produced.
        return false
    }

    var dialogShown = false
    var activity: Activity? = null
    for (c: Context? in generateSequence({ context }) { if (it is ContextWrapper) it.baseContext else null }) {
        if (c is Activity) {
            activity = c
            break
        }
    }
    val act = activity!!

    act.runOnUiThread {
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle(context.getString(R.string.error))
            .setMessage(title)
            .setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
                dialogShown = true
            }
            .setCancelable(false)
            .create()
        try {
            dialog.show()
        } catch (e: Exception) {
            Log.e("DalrerexSDK", "AlertHandler showError exception: ${e.message}")
            dialogShown = true
        }
    }

    // Poll until the dialog has been dismissed
    while (!dialogShown) {
        delay(100)
    }

    return false
}
