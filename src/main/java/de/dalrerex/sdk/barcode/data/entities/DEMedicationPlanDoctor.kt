package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Represents information about the issuer of a medication plan.
 */
@Keep
@Parcelize
public data class DEMedicationPlanDoctor(
    val issuer: String? = "",
    val doctorNumber: String? = "",
    val pharmacyID: String? = "",
    val hospitalID: String? = "",
    val street: String? = "",
    val zipcode: String? = "",
    val place: String? = "",
    val phone: String? = "",
    val email: String? = "",
    val issuingDateTime: CalendarDateTime?
) : Parcelable
