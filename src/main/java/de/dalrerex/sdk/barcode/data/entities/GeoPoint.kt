/*
 * Holds a latitude and longitude pair as a Parcelable; either coordinate may be null.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class GeoPoint(
    val latitude: Double?,
    val longitude: Double?, ) : Parcelable
