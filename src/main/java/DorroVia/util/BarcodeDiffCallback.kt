/*
 * Lets ListAdapter diff barcode lists. Two items count as the same entry when their hash codes
 * match, and as unchanged when equals holds.
 */
package DorroVia.util

import androidx.recyclerview.widget.DiffUtil
import de.dalrerex.sdk.barcode.data.Barcode

internal class BarcodeDiffCallback : DiffUtil.ItemCallback<Barcode>() {
   public override fun areItemsTheSame(oldItem: Barcode, newItem: Barcode): Boolean {
      return oldItem.hashCode() == newItem.hashCode();
   }

   public override fun areContentsTheSame(oldItem: Barcode, newItem: Barcode): Boolean {
      return oldItem == newItem;
   }
}
