package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * The payment part of a Swiss QR-bill, in the order of its lines. Every field, amount included, is
 * text; each address is one string joining name, street and number, postal code and town, and
 * country. Omitted fields default to empty strings.
 */
@Keep
@Parcelize
data class SwissQRPaymentInfo(
    val qrType: String? = "",
    val version: String? = "",
    val coding: String? = "",
    val iban: String? = "",
    val creditorAddress: String? = "",
    val amount: String? = "",
    val currency: String? = "",
    val debtorAddress: String? = "",
    val referenceType: String? = "",
    val reference: String? = "",
    val unstructuredMessage: String? = "",
    val trailer: String? = "",
    val billingInformation: String? = ""
) : Parcelable
