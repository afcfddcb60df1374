/*
 * Pairs a phone number with its type in a parcelable value; the type must always be given.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class Phone(
    val number: String? = "",
    val type: PhoneType
) : Parcelable
