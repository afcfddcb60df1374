/*
 * Categorizes an email address; Parcelize lets these constants be passed inside a Parcel.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
public enum class EmailType : Parcelable {
    HOME,
    UNKNOWN,
    WORK
}
