/*
 * Holds one group of a medication plan: medication and recipe lists that may contain null entries,
 * plus free-text lines and optional subheadings that default to empty strings but may be null.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties, and Keep stops code
 * shrinking from removing or renaming the class.
 */
@Parcelize
@Keep
data class DEMedicationPlanMedicationGroup(
    val medications: List<DEMedicationPlanMedication?>,
    val subHeadingKeyword: String? = "",
    val subHeadingFreeText: String? = "",
    val freeTexts: List<String>,
    val recipes: List<DEMedicationPlanRecipe?>
) : Parcelable
