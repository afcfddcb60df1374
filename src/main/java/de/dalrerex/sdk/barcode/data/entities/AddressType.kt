package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Address type.
 */
@Keep
@Parcelize
enum class AddressType : Parcelable {
    ///< Home address.
    HOME,

    ///< Address type not specified.
    UNKNOWN,

    ///< Work address.
    WORK
}
