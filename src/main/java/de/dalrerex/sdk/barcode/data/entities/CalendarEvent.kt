package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A calendar event. Text fields default to empty strings; start and end are null when absent.
 */
@Keep
@Parcelize
data class CalendarEvent(
    val summary: String? = "",
    val description: String? = "",
    val location: String? = "",
    val organizer: String? = "",
    val status: String? = "",
    val start: CalendarDateTime?,
    val end: CalendarDateTime?
) : Parcelable
