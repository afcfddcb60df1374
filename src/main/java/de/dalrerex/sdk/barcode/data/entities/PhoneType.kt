/*
 * Lists the phone kinds that a Phone carries in its required type field.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
enum class PhoneType : Parcelable {
    FAX,
    HOME,
    MOBILE,
    UNKNOWN,
    WORK,
}
