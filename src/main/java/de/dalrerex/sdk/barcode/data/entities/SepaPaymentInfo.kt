/*
 * Holds the fields of a SEPA payment from a barcode in a parcelable value, and each field is kept
 * as text.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class SepaPaymentInfo(
    val serviceTag: String? = "",
    val version: String? = "",
    val characterSet: String? = "",
    val identification: String? = "",
    val receiverBIC: String? = "",
    val receiverName: String? = "",
    val receiverIBAN: String? = "",
    val amount: String? = "",
    val purpose: String? = "",
    val reference: String? = "",
    val information: String? = ""
) : Parcelable
