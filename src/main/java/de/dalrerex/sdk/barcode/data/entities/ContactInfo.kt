package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A person's or organization's contact details; the lists are empty when the code holds none.
 */
@Keep
@Parcelize
data class ContactInfo(
    val name: PersonName?,
    val organization: String? = "",
    val title: String? = "",
    val phones: List<Phone>,
    val emails: List<Email>,
    val urls: List<String>,
    val addresses: List<Address>
) : Parcelable
