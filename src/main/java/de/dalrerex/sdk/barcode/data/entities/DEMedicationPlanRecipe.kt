/*
 * Holds two nullable text fields, both defaulting to empty, in a parcelable class kept from
 * shrinking.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class DEMedicationPlanRecipe(
    val recipe: String? = "",
    val notes: String? = ""
) : Parcelable
