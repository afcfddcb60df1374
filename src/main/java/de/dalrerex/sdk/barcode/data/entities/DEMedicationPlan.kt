package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Represents a medication plan.
 */
@Keep
@Parcelize
public data class DEMedicationPlan(
    val instanceID: String? = "",
    val currentPage: String? = "",
    val pageCount: String? = "",
    val documentVersion: String? = "",
    val patchVersion: String? = "",
    val languageCountryCode: String? = "",
    val patient: DEMedicationPlanPatient?,
    val doctor: DEMedicationPlanDoctor?,
    val medicationGroups: List<DEMedicationPlanMedicationGroup?>
) : Parcelable
