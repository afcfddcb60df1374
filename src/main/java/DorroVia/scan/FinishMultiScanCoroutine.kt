package DorroVia.scan

import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class FinishMultiScanCoroutine(private val activity: MultiBarcodeScanActivity, private val title: String, private val message: String) {

    /**
     * Waits for the error coroutine to finish before closing the activity.
     */
    suspend fun execute() {
        GlobalScope.async {
            showError(activity, message, title)
        }.await()
        activity.finish()
    }
}
