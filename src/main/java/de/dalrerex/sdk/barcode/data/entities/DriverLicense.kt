/*
 * Carries driver license fields as nullable strings that can be passed between Android components
 * as a Parcelable.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class DriverLicense(
    val addressCity: String? = "",
    val addressState: String? = "",
    val addressStreet: String? = "",
    val addressZip: String? = "",
    val birthDate: String? = "",
    val documentType: String? = "",
    val expiryDate: String? = "",
    val firstName: String? = "",
    val gender: String? = "",
    val issueDate: String? = "",
    val issuingCountry: String? = "",
    val lastName: String? = "",
    val licenseNumber: String? = "",
    val middleName: String? = "",
) : Parcelable
