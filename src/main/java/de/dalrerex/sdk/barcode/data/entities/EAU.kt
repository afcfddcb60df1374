/*
 * Holds one decoded record as an immutable value that Android components can pass through a
 * Parcel. Parcelize generates the parcel code from the constructor properties, so CalendarDateTime
 * has to be a type it can write.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * The four CalendarDateTime properties have no default and must always be passed. Every String and
 * Boolean is nullable but defaults to a non-null value, so an omitted argument never arrives as
 * null. Keep stops shrinking tools from removing or renaming the class.
 */
@Parcelize
@Keep
data class EAU(
    val formCode: String? = "",
    val formCodeAddition: String? = "",
    val version: String? = "",
    val endOfInsurance: CalendarDateTime,
    val payerID: String? = "",
    val insuredPersionOD: String? = "",
    val insuredKind: String? = "",
    val specialGroup: String? = "",
    val dmp: String? = "",
    val bsnr: String? = "",
    val lanr: String? = "",
    val dateOfIssue: String? = "",

    val initialCertificate: Boolean? = false,
    val renewedCertificate: Boolean? = false,
    val workAccident: Boolean? = false,
    val temporaryDoctor: Boolean? = false,

    val incapableOfWorkSince: CalendarDateTime,
    val incapableOfWorkUntil: CalendarDateTime,
    val diagnosedOn: CalendarDateTime,

    val otherAccident: Boolean? = false,
    val bvg: Boolean? = false,
    val rehabilitation: Boolean? = false,
    val reintegration: Boolean? = false,

    val otherMeasure: String? = "",

    val sickPayment: Boolean? = false,
    val finalCertificate: Boolean? = false,
    val diagnoses: String? = "",
    val diagnosisNotes: String? = ""
) : Parcelable
