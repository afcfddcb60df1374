package DorroVia.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.dalrerex.sdk.barcode.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Suspends until a button is pressed: true for the positive button, false for cancel. The context
 * chain must contain an Activity.
 */
suspend fun confirmDialog(context: Context, message: String, positiveButtonText: String): Boolean {
    val dialogShown = Ref.BooleanRef().apply { element = false }
    val result = Ref.BooleanRef().apply { element = false }

    var context1: Activity? = null
    for (c: Context? in generateSequence({ context }) { if (it is ContextWrapper) it.baseContext else null }) {
        if (c is Activity) {
            context1 = c
            break
        }
    }
    val act = context1!!

    act.runOnUiThread {
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle(context.getString(R.string.error))
            .setMessage(message)
            .setPositiveButton(positiveButtonText.ifEmpty { context.getString(android.R.string.ok) }) { dialog, which ->
                result.element = true
                dialogShown.element = true
            }
            .setNegativeButton(context.getString(android.R.string.cancel)) { dialog, which ->
                result.element = false
                dialogShown.element = true
            }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    // Poll until one of the buttons has been pressed
    while (!dialogShown.element) {
        delay(100)
    }

    return result.element
}
