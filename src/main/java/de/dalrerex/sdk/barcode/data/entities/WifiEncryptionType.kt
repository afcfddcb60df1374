/*
 * Parcelable enum of three encryption kinds, OPEN, WPA and WEP, used by WiFi.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
enum class WifiEncryptionType : Parcelable {
    OPEN,
    WPA,
    WEP;
}
