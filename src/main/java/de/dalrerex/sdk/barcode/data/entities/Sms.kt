/*
 * Parcelable pair of message and phone number, each nullable and empty by default.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class Sms(
    val message: String? = "",
    val phoneNumber: String? = "",
) : Parcelable
