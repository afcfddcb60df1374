package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A person's or organization's address.
 */
@Keep
@Parcelize
data class Address (
    ///< Return each line of the address separately including its type.
    val addressLines: Array<String>,

    ///< Address type: Work addresses and Home addresses/
    val type: AddressType
) : Parcelable {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Address

        if (!addressLines.contentEquals(other.addressLines)) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode makes equal address lines hash alike, matching equals; the default array
        // hash would break set and map lookups.
        var result = addressLines.contentHashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
