/*
 * Deletes a barcode from the activity's detectedBarcodes and from the view model's barcodes and
 * lastBarcodes lists. It then reassigns barcodes so that observers fire, rebinds the adapter
 * observers and redraws the whole adapter. Its type matches BarcodeAdapter's deleteItem.
 */
package DorroVia.scan

import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity

internal class BarcodeItemDeleter(private val activity: MultiBarcodeScanActivity) : (Barcode) -> Unit {
   override fun invoke(barcode: Barcode) {
      if (activity.detectedBarcodes.isNotEmpty()) {
         activity.detectedBarcodes.remove(barcode)
      }

      val viewModel = activity.viewModel
      // If a list's value is null, nothing is removed from it.
      viewModel.barcodes.value?.remove(barcode)
      viewModel.lastBarcodes.value?.remove(barcode)
      // Set again so that every observer, the returned list too, sees the removal.
      viewModel.barcodes.value = viewModel.barcodes.value

      activity.bindAdapterObservers(activity.binding)
      activity.barcodesAdapter.notifyDataSetChanged()
   }
}
