/*
 * Holds one patient's details as nullable fields, with each text field defaulting to empty text
 * and the two flags to false; weight, height and creatinine stay unparsed text.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code so instances can be passed in Android bundles, and Keep
 * stops code shrinking from removing or renaming the class.
 */
@Parcelize
@Keep
data class DEMedicationPlanPatient(
    val firstName: String? = "",
    val lastName: String? = "",
    val title: String? = "",
    val preName: String? = "",
    val additionalName: String? = "",
    val ID: String? = "",
    val birthDate: String? = "",
    val gender: String? = "",
    val weight: String? = "",
    val height: String? = "",
    val creatinineValue: String? = "",
    val allergiesIntolerances: String? = "",
    val breastFeeding: Boolean? = false,
    val pregnant: Boolean? = false,
    val freeText: String? = ""
) : Parcelable
