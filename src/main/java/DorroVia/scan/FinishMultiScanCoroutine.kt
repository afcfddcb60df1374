package DorroVia.scan

import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class FinishScanCoroutine2(private val activity: MultiBarcodeScanActivity, private val firstBarcodeText: String, private val secondBarcodeText: String) {

    /**
     * Waits for the error coroutine to finish before closing the activity. The second text is
     * passed first.
     */
    suspend fun execute() {
        GlobalScope.async {
            showError(activity, secondBarcodeText, firstBarcodeText)
        }.await()
        activity.finish()
    }
}
