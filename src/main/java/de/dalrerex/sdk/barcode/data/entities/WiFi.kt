/*
 * Parcelable network details: password and ssid are nullable and empty by default, but
 * encryptionType has no default and must be given.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class WiFi(
    val password: String? = "",
    val ssid: String? = "",
    val encryptionType: WifiEncryptionType
) : Parcelable
