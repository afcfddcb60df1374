/*
 * Holds one decoded barcode result (its geometry, raw and display text, format and type, optional
 * typed payloads for the supported content kinds, an optional image with its path, and a
 * timestamp) and carries it across Android Parcels by hand. writeToParcel emits the fields in a
 * fixed order, putting an int flag (0 absent, 1 present) before each nullable field that Parcel
 * cannot mark as null itself. CREATOR.createFromParcel consumes them in exactly the same order, so
 * the two methods must always change together. equals and hashCode compare arrays by content and
 * leave the bitmap out, while toString still prints it.
 */
package de.dalrerex.sdk.barcode.data

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep
import kotlinx.parcelize.parcelableCreator

import de.dalrerex.sdk.barcode.data.entities.CalendarEvent
import de.dalrerex.sdk.barcode.data.entities.ContactInfo
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlan
import de.dalrerex.sdk.barcode.data.entities.DriverLicense
import de.dalrerex.sdk.barcode.data.entities.Email
import de.dalrerex.sdk.barcode.data.entities.GeoPoint
import de.dalrerex.sdk.barcode.data.entities.Phone
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.Sms
import de.dalrerex.sdk.barcode.data.entities.SwissQRPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.UrlBookmark
import de.dalrerex.sdk.barcode.data.entities.WiFi

/**
 * rawValue is the only var, and it takes part in equals and hashCode, so changing it while the
 * object sits in a hash-based set or map breaks lookup there.
 */
@Keep
data class Barcode(
    val boundingBox: Rect?,
    val cornerPoints: Array<Point?>?,
    val rawBytes: ByteArray?,
    var rawValue: String? = "",
    val displayValue: String? = "",
    val format: BarcodeFormat?,
    val type: BarcodeType?,
    val calendarEvent: CalendarEvent?,
    val contactInfo: ContactInfo?,
    val driverLicense: DriverLicense?,
    val email: Email?,
    val geoPoint: GeoPoint?,
    val phone: Phone?,
    val sms: Sms?,
    val url: UrlBookmark?,
    val wifi: WiFi?,
    val sepaPaymentInfo: SepaPaymentInfo?,
    val swissQRPaymentInfo: SwissQRPaymentInfo?,
    val medicationPlan: DEMedicationPlan?,
    internal val bitmap: Bitmap?, //this is the barcode image
    val imagePath: String? = "", //full path of the barcode image
    val timestamp: Long? = 0
) : Parcelable {

    /**
     * Each write here matches one read in createFromParcel by position only, because no field
     * names go into the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(boundingBox, flags)
        // Layout is the flag, then the count, then each point; for four corners that is 1, 4 and
        // four parcelables, and a null array is just 0. writeParcelable also marks a single null
        // Point, so null entries survive.
        if (cornerPoints == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cornerPoints.size)
            for (point in cornerPoints) {
                parcel.writeParcelable(point, flags)
            }
        }
        // writeByteArray records null itself, and createByteArray returns null for it, so this
        // field needs no extra flag.
        parcel.writeByteArray(rawBytes)
        parcel.writeString(rawValue)
        parcel.writeString(displayValue)
        // Enums travel by name and come back through valueOf, so a renamed or removed constant
        // makes reading throw IllegalArgumentException instead of returning null.
        if (format == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(format.name)
        }
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(type.name)
        }
        // The entity writes its own fields inline, without a class name, so the reader must know
        // the concrete type; it supplies it through parcelableCreator for the same class.
        if (calendarEvent == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calendarEvent.writeToParcel(parcel, flags)
        }
        if (contactInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            contactInfo.writeToParcel(parcel, flags)
        }
        if (driverLicense == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            driverLicense.writeToParcel(parcel, flags)
        }
        if (email == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            email.writeToParcel(parcel, flags)
        }
        if (geoPoint == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            geoPoint.writeToParcel(parcel, flags)
        }
        if (phone == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            phone.writeToParcel(parcel, flags)
        }
        if (sms == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sms.writeToParcel(parcel, flags)
        }
        if (url == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            url.writeToParcel(parcel, flags)
        }
        if (wifi == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            wifi.writeToParcel(parcel, flags)
        }
        if (sepaPaymentInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sepaPaymentInfo.writeToParcel(parcel, flags)
        }
        if (swissQRPaymentInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            swissQRPaymentInfo.writeToParcel(parcel, flags)
        }
        if (medicationPlan == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            medicationPlan.writeToParcel(parcel, flags)
        }
        // The bitmap is parcelled with everything else, although equals and hashCode ignore it.
        parcel.writeParcelable(bitmap, flags)
        parcel.writeString(imagePath)

        // With the default timestamp of 0 the value is non-null, so this writes 1 and then 0L;
        // only an explicit null writes the single 0.
        if (timestamp == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(timestamp)
        }
    }

    /**
     * Returns 0, so no special contents are flagged for this parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field of that name to
     * rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<Barcode> {
        /**
         * Kotlin evaluates constructor arguments left to right, and that order is what lines each
         * read up with the matching write in writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): Barcode {
            return Barcode(
                parcel.readParcelable(Barcode::class.java.classLoader),
                parcel.readInt().takeIf { it != 0 }?.let {
                    // Runs only when the flag is nonzero. It reads the count first, and the array
                    // initializer then reads that many points in sequence.
                    Array<Point?>(parcel.readInt()) {
                        // A point written as null comes back as a null entry, which is why the
                        // element type is nullable.
                        parcel.readParcelable(Barcode::class.java.classLoader)
                    }
                },
                parcel.createByteArray(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let { BarcodeFormat.valueOf(parcel.readString()!!) },
                parcel.readInt().takeIf { it != 0 }?.let { BarcodeType.valueOf(parcel.readString()!!) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<CalendarEvent>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<ContactInfo>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<DriverLicense>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<Email>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<GeoPoint>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<Phone>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<Sms>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<UrlBookmark>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<WiFi>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<SepaPaymentInfo>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<SwissQRPaymentInfo>().createFromParcel(parcel) },
                parcel.readInt().takeIf { it != 0 }?.let { parcelableCreator<DEMedicationPlan>().createFromParcel(parcel) },
                parcel.readParcelable(Barcode::class.java.classLoader),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readLong() }
            )
        }

        /**
         * Returns an array of nulls of the requested size, as the Creator contract expects.
         */
        override fun newArray(size: Int): Array<Barcode?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Compares every field except bitmap, so two results that differ only in their image are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Barcode

        // Rect and Point compare by coordinates, so results located at the same place match
        // without sharing instances.
        if (boundingBox != other.boundingBox) return false
        // Arrays need contentEquals because == on arrays checks identity; the branches also treat
        // two null arrays as equal and one null as unequal.
        if (cornerPoints != null) {
            if (other.cornerPoints == null) return false
            if (!cornerPoints.contentEquals(other.cornerPoints)) return false
        } else if (other.cornerPoints != null) return false
        // The same null handling as cornerPoints, applied to the raw bytes compared element by
        // element.
        if (rawBytes != null) {
            if (other.rawBytes == null) return false
            if (!rawBytes.contentEquals(other.rawBytes)) return false
        } else if (other.rawBytes != null) return false
        if (rawValue != other.rawValue) return false
        if (displayValue != other.displayValue) return false
        if (format != other.format) return false
        if (type != other.type) return false
        // Entity types are compared with their own equals, so how deep the comparison goes depends
        // on those classes.
        if (calendarEvent != other.calendarEvent) return false
        if (contactInfo != other.contactInfo) return false
        if (driverLicense != other.driverLicense) return false
        if (email != other.email) return false
        if (geoPoint != other.geoPoint) return false
        if (phone != other.phone) return false
        if (sms != other.sms) return false
        if (url != other.url) return false
        if (wifi != other.wifi) return false
        if (sepaPaymentInfo != other.sepaPaymentInfo) return false
        if (swissQRPaymentInfo != other.swissQRPaymentInfo) return false
        if (medicationPlan != other.medicationPlan) return false
        if (imagePath != other.imagePath) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    /**
     * Uses the same fields as equals and also skips bitmap, which keeps equal objects hashing
     * alike. A null field adds 0. Multiplying by 31 and wrapping on Int overflow mixes the fields
     * in declaration order.
     */
    override fun hashCode(): Int {
        var result = boundingBox?.hashCode() ?: 0
        // contentHashCode matches the contentEquals check in equals, so arrays with the same
        // contents give the same hash.
        result = 31 * result + (cornerPoints?.contentHashCode() ?: 0)
        result = 31 * result + (rawBytes?.contentHashCode() ?: 0)
        result = 31 * result + (rawValue?.hashCode() ?: 0)
        result = 31 * result + (displayValue?.hashCode() ?: 0)
        result = 31 * result + (format?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (calendarEvent?.hashCode() ?: 0)
        result = 31 * result + (contactInfo?.hashCode() ?: 0)
        result = 31 * result + (driverLicense?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (geoPoint?.hashCode() ?: 0)
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + (sms?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (wifi?.hashCode() ?: 0)
        result = 31 * result + (sepaPaymentInfo?.hashCode() ?: 0)
        result = 31 * result + (swissQRPaymentInfo?.hashCode() ?: 0)
        result = 31 * result + (medicationPlan?.hashCode() ?: 0)
        result = 31 * result + (imagePath?.hashCode() ?: 0)
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        return result
    }

    /**
     * Arrays are printed through contentToString so their elements show instead of an identity
     * string. Unlike equals, the output includes bitmap.
     */
    override fun toString(): String {
        return "Barcode(boundingBox=$boundingBox, cornerPoints=${cornerPoints?.contentToString()}, rawBytes=${rawBytes?.contentToString()}, rawValue=$rawValue, displayValue=$displayValue, format=$format, type=$type, calendarEvent=$calendarEvent, contactInfo=$contactInfo, driverLicense=$driverLicense, email=$email, geoPoint=$geoPoint, phone=$phone, sms=$sms, url=$url, wifi=$wifi, sepaPaymentInfo=$sepaPaymentInfo, swissQRPaymentInfo=$swissQRPaymentInfo, medicationPlan=$medicationPlan, bitmap=$bitmap, imagePath=$imagePath, timestamp=$timestamp)"
    }
}
