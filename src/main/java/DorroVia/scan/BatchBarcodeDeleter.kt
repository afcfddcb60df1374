/*
 * Removes one barcode from everywhere the scan screen keeps it: the activity's list and the view
 * model's current and last lists. It then refreshes the bottom sheet and the list adapter.
 */
package DorroVia.scan

import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity

internal class BatchBarcodeDeleter(
    private val activity: BarcodeScanActivity
) : (Barcode) -> Unit {
    override fun invoke(barcode: Barcode) {
        if (activity.detectedBarcodes.isNotEmpty()) {
            activity.detectedBarcodes.remove(barcode)
        }

        val viewModel = activity.viewModel
        // A null list is skipped.
        viewModel.barcodes.value?.remove(barcode)
        viewModel.lastBarcodes.value?.remove(barcode)
        // Set again so that every observer, the returned list too, sees the removal.
        viewModel.barcodes.value = viewModel.barcodes.value
        activity.setupBottomSheet()
        activity.barcodesAdapter.notifyDataSetChanged()
    }
}
