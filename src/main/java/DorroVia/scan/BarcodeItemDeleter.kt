package DorroVia.scan

import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity

/**
 * Delete callback: removes the barcode from the activity list and both view-model lists, then
 * redraws the list.
 */
internal class BarcodeItemDeleter constructor(public val receiver: MultiBarcodeScanActivity) : Function1<Barcode, Unit> {
   override fun invoke(barcode: Barcode) {
      if (!receiver.detectedBarcodes.isEmpty()) {
         receiver.detectedBarcodes.remove(barcode)
      }

      val viewModel = receiver.viewModel
      // A list whose value is still null is skipped.
      viewModel.barcodes.value?.remove(barcode)
      viewModel.lastBarcodes.value?.remove(barcode)
      // Set again so that every observer, the returned list too, sees the removal.
      viewModel.barcodes.value = viewModel.barcodes.value

      receiver.bindAdapterObservers(receiver.binding)
      receiver.barcodesAdapter.notifyDataSetChanged()
   }
}
