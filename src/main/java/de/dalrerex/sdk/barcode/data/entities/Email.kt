/*
 * Carries an email's address, subject, body and category as a Parcelable; only the category has no
 * default.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class Email(
    val Address: String? = "",
    val body: String? = "",
    val subject: String? = "",
    val type: EmailType,
) : Parcelable
