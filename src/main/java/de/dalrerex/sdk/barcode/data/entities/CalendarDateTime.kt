package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Represents a calendar and date object.
 */
@Keep
@Parcelize
data class CalendarDateTime (
    ///< Date day of month value.
    var day: Int?,

    ///< Date hours of day value.
    var hours: Int?,

    ///< Date minutes value.
    var minutes: Int?,

    ///< Date month value.
    var month: Int?,

    ///< Date seconds value.
    var seconds: Int?,

    ///< Date year value.
    var year: Int?,

    ///< Returns a truthy value, if the date is defined in UTC format.
    var isUTC: Boolean?,

    ///< Raw date value.
    var rawValue: String?
) : Parcelable
