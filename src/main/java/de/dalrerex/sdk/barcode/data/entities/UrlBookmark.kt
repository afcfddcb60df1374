/*
 * Parcelable pair of title and url, each nullable and empty by default.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class UrlBookmark(
    val title: String? = "",
    val url: String? = "",
) : Parcelable
