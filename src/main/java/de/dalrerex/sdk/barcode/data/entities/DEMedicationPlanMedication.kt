/*
 * Holds one medication entry as nullable text fields, each defaulting to an empty string, so
 * callers can build an entry from only the fields they have.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties, so any parameter added here
 * is carried through a Parcel too.
 */
@Parcelize
@Keep
data class DEMedicationPlanMedication(
    val pharmaceuticalNumber: String? = "",
    val substance: String? = "",
    val drugName: String? = "",
    val substancePotency: String? = "",
    val dosageForm: String? = "",
    val dosageFormFreeText: String? = "",
    val morning: String? = "",
    val midday: String? = "",
    val evening: String? = "",
    val night: String? = "",
    val dosageFreeText: String? = "",
    val dosingUnit: String? = "",
    val dosingUnitFreeText: String? = "",
    val notes: String? = "",
    val treatmentReason: String? = "",
    val boundAdditionalLine: String? = ""
) : Parcelable
