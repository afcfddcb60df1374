/*
 * Holds the parts of a person's name in a parcelable value that can be passed between Android
 * components.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class PersonName(
    val first: String? = "",
    val formattedName: String? = "",
    val last: String? = "",
    val middle: String? = "",
    val prefix: String? = "",
    val pronunciation: String? = "",
    val suffix: String? = ""
): Parcelable
