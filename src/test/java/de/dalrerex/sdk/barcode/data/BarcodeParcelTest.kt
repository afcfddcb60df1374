/*
 * Round trips Barcode through its own writeToParcel and CREATOR. One case fills every field,
 * including nested entities with nulls inside their lists; the other has every field null. Each
 * round trip also checks that reading consumed all the written bytes, so a field written but never
 * read fails the test. The nullable timestamp must come back as written: null as null, 0 as 0.
 */
package de.dalrerex.sdk.barcode.data

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import de.dalrerex.sdk.barcode.data.entities.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Barcode's own Parcelable code: every field comes back and the reader takes exactly what was written. */
@RunWith(RobolectricTestRunner::class)
class BarcodeParcelTest {
    private fun roundTrip(b: Barcode): Barcode {
        val p = Parcel.obtain()
        b.writeToParcel(p, 0)
        p.setDataPosition(0)
        val copy = Barcode.CREATOR.createFromParcel(p)
        // Any bytes left over mean writer and reader disagree on the fields.
        assertEquals("bytes left unread", 0, p.dataAvail())
        // Returns the Parcel to its pool once the copy has been read.
        p.recycle()
        return copy
    }

    @Test
    fun everyEntitySurvivesAndNullTimestampStaysNull() {
        // A fully set date-time; the one inside the calendar event below has only the hour set, so
        // each field's null must survive on its own.
        val t = CalendarDateTime(1, 2, 3, 4, 5, 2024, true, "20240401")
        val sepa = SepaPaymentInfo("BCD", "002", "1", "SCT", "BIC", "Max", "DE02", "EUR1.50", "P", "R", "I")
        val swiss = SwissQRPaymentInfo("SPC", "0200", "1", "CH44", "A", "1.00", "CHF", "D", "QRR", "21", "M", "EPD", "B")
        // The medication plan's lists hold null entries, so null items inside lists must round
        // trip too.
        val plan = DEMedicationPlan("id", "1", "2", "026", "0", "de-DE",
            DEMedicationPlanPatient(firstName = "Eva", ID = "X1", breastFeeding = true, pregnant = null),
            DEMedicationPlanDoctor(issuer = "Dr", phone = "040", issuingDateTime = t),
            listOf(DEMedicationPlanMedicationGroup(listOf(DEMedicationPlanMedication(drugName = "Ibu", morning = "1"), null),
                "411", null, listOf("free"), listOf(DEMedicationPlanRecipe("r", "n"), null)), null))
        // A 3x2 bitmap with one green pixel, so sameAs below compares pixel content as well as
        // size.
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { setPixel(1, 1, 0xFF00FF00.toInt()) }
        val b = Barcode(Rect(1, 2, 30, 40), arrayOf(Point(1, 2), null, Point(30, 40)), byteArrayOf(7, 8), "raw", "shown",
            BarcodeFormat.QR_CODE, BarcodeType.DE_MEDICATION_PLAN,
            CalendarEvent("s", "d", "l", "o", "st", t, CalendarDateTime(null, null, null, 12, null, null, null, null)),
            ContactInfo(PersonName("A", "A B", "B", "M", "Dr", "ay", "Jr"), "Org", "Boss", listOf(Phone("1", PhoneType.MOBILE)),
                listOf(Email("a@b.de", "hi", "re", EmailType.WORK)), listOf("https://a.de"),
                listOf(Address(arrayOf("Str 1", "Ort"), AddressType.HOME))),
            DriverLicense("c", "s", "st", "z", "b", "d", "e", "f", "g", "i", "USA", "l", "n", "m"),
            Email("x@y.de", "body", "subj", EmailType.HOME), GeoPoint(52.5, -13.25), Phone("+49", PhoneType.FAX),
            Sms("msg", "0170"), UrlBookmark("T", "https://u.de"), WiFi("pw", "net", WifiEncryptionType.WEP),
            sepa, swiss, plan, bitmap, "/files/b.png", null)
        val copy = roundTrip(b)
        // A null timestamp must not come back as 0.
        assertEquals(listOf(b, sepa, swiss, plan, null), copy.run { listOf(this, sepaPaymentInfo, swissQRPaymentInfo, medicationPlan, timestamp) })
        // Bitmap contents are compared with sameAs, which checks size, config and pixels.
        assertTrue(bitmap.sameAs(copy.bitmap))
    }

    @Test
    fun absentFieldsStayAbsentAndZeroTimestampStaysZero() {
        // Every field null except the timestamp, which is 0.
        val b = Barcode(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, 0L)
        val copy = roundTrip(b)
        // A zero timestamp must stay 0 and not turn into null.
        assertEquals(listOf(b, null, null, null, null, 0L), copy.run { listOf(this, sepaPaymentInfo, swissQRPaymentInfo, medicationPlan, bitmap, timestamp) })
    }
}
