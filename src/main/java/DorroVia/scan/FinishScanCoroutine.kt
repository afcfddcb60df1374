/*
 * Shows an error dialog and finishes the activity only after the user dismisses it or showing the
 * dialog fails.
 */
package DorroVia.scan

import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal suspend fun finishScan(activity: BarcodeScanActivity, title: String, message: String) {
    val result = GlobalScope.async { showError(activity, message, title) }
    result.await()

    activity.finish()
}
