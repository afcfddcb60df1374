/*
 * Shows barcodes in a RecyclerView, one row per barcode with its raw value, format name and image,
 * plus a delete icon that passes that row's barcode to deleteItem. ListAdapter diffs each
 * submitted list with BarcodeDiffCallback. onCreateViewHolder inflates the row layout and builds
 * ItemBarcodeBinding by hand from four looked-up child views. onBindViewHolder then fills the row
 * from getItem.
 */
package DorroVia.scan

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import de.dalrerex.sdk.barcode.R
import de.dalrerex.sdk.barcode.data.Barcode
import DorroVia.databinding.ItemBarcodeBinding
import DorroVia.util.BarcodeDiffCallback

class BarcodeAdapter(val deleteItem: (Barcode) -> Unit) :
    ListAdapter<Barcode, BarcodeAdapter.BarcodeViewHolder>(BarcodeDiffCallback()) {

    inner class BarcodeViewHolder(val binding: ItemBarcodeBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Bind the barcode information in the recyclerView
         */
        fun bind(barcode: Barcode?) {
            // A null barcode leaves the row's views and click listener as a previous binding set
            // them.
            if (barcode != null) {
                binding.subtitleText.text = barcode.format?.name
                binding.titleText.text = barcode.rawValue
                binding.imageView.setImageBitmap(barcode.bitmap)
                // Each bind replaces the listener, so a recycled row deletes the barcode it now
                // shows, not the one it showed before.
                binding.iconView.setOnClickListener {
                    deleteItem(barcode)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarcodeViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params are resolved.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_scanned_barcode, parent, false)
        // Id of the child view looked up last, reported if it is missing
        var missingId = R.id.barcode_image_item
        val barcodeImageItem = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId)
        if (barcodeImageItem != null) {
            missingId = R.id.data_barcode_item
            val dataBarcodeItem = ViewBindings.findChildViewById<AppCompatTextView>(view, missingId)
            if (dataBarcodeItem != null) {
                missingId = R.id.delete_icon_item
                val deleteIconItem = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId)
                if (deleteIconItem != null) {
                    missingId = R.id.type_barcode_item
                    val typeBarcodeItem = ViewBindings.findChildViewById<AppCompatTextView>(view, missingId)
                    if (typeBarcodeItem != null) {
                        // The root view is cast to ConstraintLayout, so a layout with another root
                        // type throws ClassCastException here.
                        return BarcodeViewHolder(
                            ItemBarcodeBinding(
                                view as ConstraintLayout, barcodeImageItem, dataBarcodeItem, deleteIconItem, typeBarcodeItem
                            )
                        )
                    }
                }
            }
        }
        // Reached when any lookup returns null. The lookups stop at the first missing view, so
        // missingId names that view; for example, a missing data_barcode_item is reported even if
        // later views are missing too.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onBindViewHolder(holder: BarcodeViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

}
