/*
 * Checks that MlkitBarcodeConverter turns one ML Kit detection into the SDK's Barcode: geometry,
 * raw values, image path and timestamp are copied, format bits and value types are mapped,
 * structured ML Kit values become entity classes, and raw text shaped as a SEPA transfer, a Swiss
 * QR-bill or a German medication plan is parsed into its entity. Each test builds a fake
 * BarcodeSource, wraps it in an ML Kit Barcode and reads back the one Barcode the converter
 * appends to a list. Robolectric supplies the Android Rect and Point classes these values use.
 */
package DorroVia.convert

import android.graphics.Point
import android.graphics.Rect
import com.google.mlkit.vision.barcode.common.Barcode as Ml
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.entities.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlkitBarcodeConverterTest {
    /**
     * Shared by the fake source and the assertions, so the converted cornerPoints can be compared
     * element by element against exactly what the source reported.
     */
    private val corners = arrayOf(Point(1, 2), Point(30, 2), Point(30, 40), Point(1, 40))

    /** An ML Kit detection carrying [raw] and one structured [value]. */
    private inner class Source(
        private val raw: String?,
        private val fmt: Int = Ml.FORMAT_QR_CODE,
        private val vt: Int = Ml.TYPE_TEXT,
        private val value: Any? = null
    ) : BarcodeSource {
        override fun getFormat() = fmt
        override fun getValueType() = vt
        // The fixed box spans the corners' extremes: left 1, top 2, right 30, bottom 40.
        override fun getBoundingBox() = Rect(1, 2, 30, 40)
        override fun getCornerPoints() = corners
        override fun getRawValue() = raw
        // A null raw value gives null bytes through the safe call; otherwise the bytes are in the
        // platform default charset, and the first test compares them with the same encoding.
        override fun getRawBytes() = raw?.toByteArray()
        override fun getDisplayValue() = raw
        // Each typed getter casts value with as?, so only the getter matching the value's ML Kit
        // class returns it and every other getter returns null.
        override fun getCalendarEvent() = value as? Ml.CalendarEvent
        override fun getContactInfo() = value as? Ml.ContactInfo
        override fun getDriverLicense() = value as? Ml.DriverLicense
        override fun getEmail() = value as? Ml.Email
        override fun getGeoPoint() = value as? Ml.GeoPoint
        override fun getPhone() = value as? Ml.Phone
        override fun getSms() = value as? Ml.Sms
        override fun getUrl() = value as? Ml.UrlBookmark
        override fun getWifi() = value as? Ml.WiFi
    }

    /**
     * The fourth argument becomes the Barcode's imagePath. single() throws unless the converter
     * appended exactly one Barcode, so every conversion here also checks that count.
     */
    private fun convert(source: Source, path: String? = null): Barcode {
        val list = mutableListOf<Barcode>()
        MlkitBarcodeConverter.addDetectedBarcode(Ml(source), list, null, path)
        return list.single()
    }

    @Test
    fun copiesGeometryAndValuesAndMapsEveryFormat() {
        // Taken before converting, so the timestamp can be bounded by a window that opens before
        // the conversion and closes after it.
        val before = System.currentTimeMillis()
        val ean = "4006381333931"
        with(convert(Source(ean, Ml.FORMAT_EAN_13, Ml.TYPE_PRODUCT), "/files/code.png")) {
            assertEquals(Rect(1, 2, 30, 40), boundingBox)
            assertArrayEquals(corners, cornerPoints)
            assertArrayEquals(ean.toByteArray(), rawBytes)
            // Raw and display values both come from the one raw string, so both must equal the EAN
            // digits.
            assertEquals(listOf(ean, ean, "/files/code.png"), listOf(rawValue, displayValue, imagePath))
            assertEquals(BarcodeType.PRODUCT, type)
            assertTrue(timestamp!! in before..System.currentTimeMillis())
        }

        // ML Kit's bits in BarcodeFormat's order, UNKNOWN last
        listOf(1, 2, 4, 8, 32, 64, 128, 512, 1024, 256, 2048, 4096, 16, -1).zip(BarcodeFormat.entries)
            .forEach { (bit, format) -> assertEquals(format, convert(Source("x", bit)).format) }
        // The loop above checks each format by its position in the enum; this checks that the
        // converter's supported formats equal every entry except UNKNOWN.
        assertEquals(BarcodeFormat.entries - BarcodeFormat.UNKNOWN, MlkitBarcodeConverter.supportedFormats)
    }

    /**
     * Converts a QR source carrying the given ML Kit value type and value, then checks the mapped
     * BarcodeType and the single entity field the caller's lambda picks out.
     */
    private fun assertValue(valueType: Int, value: Any, type: BarcodeType, expected: Any, field: (Barcode) -> Any?) {
        val barcode = convert(Source("raw", Ml.FORMAT_QR_CODE, valueType, value))
        assertEquals(type, barcode.type)
        assertEquals(expected, field(barcode))
    }

    @Test
    fun structuredValuesBecomeEntities() {
        // The entities order their constructor arguments differently from ML Kit: the formatted
        // name ML Kit takes first sits second, after the first name. The test also fixes the type
        // codes: phone 4 maps to MOBILE, email 1 to WORK, address 2 to HOME.
        assertValue(
            Ml.TYPE_CONTACT_INFO,
            Ml.ContactInfo(
                Ml.PersonName("Dr. Erika Muster", "", "Dr.", "Erika", "", "Muster", ""), "ACME", "CEO",
                listOf(Ml.Phone("+41 44 1", 4)), listOf(Ml.Email(1, "e@a.test", "", "")),
                listOf("https://a.test"), listOf(Ml.Address(2, arrayOf("Seeweg 1", "8000 Zuerich")))
            ),
            BarcodeType.CONTACT_INFO,
            ContactInfo(
                PersonName("Erika", "Dr. Erika Muster", "Muster", "", "Dr.", "", ""), "ACME", "CEO",
                listOf(Phone("+41 44 1", PhoneType.MOBILE)), listOf(Email("e@a.test", "", "", EmailType.WORK)),
                listOf("https://a.test"), listOf(Address(arrayOf("Seeweg 1", "8000 Zuerich"), AddressType.HOME))
            )
        ) { it.contactInfo }
        // ML Kit's year, month, day, hour, minute, second order becomes day, hours, minutes,
        // month, seconds, year in the entity; the UTC flag and raw string keep their places, and a
        // null end stays null.
        assertValue(
            Ml.TYPE_CALENDAR_EVENT,
            Ml.CalendarEvent("Meet", "Review", "Room 1", "o@a.test", "CONFIRMED",
                Ml.CalendarDateTime(2024, 5, 17, 9, 30, 0, true, "20240517T093000Z"), null),
            BarcodeType.CALENDAR_EVENT,
            CalendarEvent("Meet", "Review", "Room 1", "o@a.test", "CONFIRMED",
                CalendarDateTime(17, 9, 30, 5, 0, 2024, true, "20240517T093000Z"), null)
        ) { it.calendarEvent }
        // Subject and body swap places, the entity taking body before subject; email type 2 maps
        // to HOME.
        assertValue(Ml.TYPE_EMAIL, Ml.Email(2, "a@b.test", "Hi", "Body"), BarcodeType.EMAIL, Email("a@b.test", "Body", "Hi", EmailType.HOME)) { it.email }
        // Phone type 3 maps to FAX.
        assertValue(Ml.TYPE_PHONE, Ml.Phone("+49 30 1", 3), BarcodeType.PHONE, Phone("+49 30 1", PhoneType.FAX)) { it.phone }
        assertValue(Ml.TYPE_SMS, Ml.Sms("hello", "+49 1"), BarcodeType.SMS, Sms("hello", "+49 1")) { it.sms }
        assertValue(Ml.TYPE_URL, Ml.UrlBookmark("Site", "https://b.test"), BarcodeType.URL, UrlBookmark("Site", "https://b.test")) { it.url }
        // SSID and password swap places; encryption type 3 maps to WEP.
        assertValue(Ml.TYPE_WIFI, Ml.WiFi("net", "pw", 3), BarcodeType.WIFI, WiFi("pw", "net", WifiEncryptionType.WEP)) { it.wifi }
        assertValue(Ml.TYPE_GEO, Ml.GeoPoint(47.37, 8.54), BarcodeType.GEO, GeoPoint(47.37, 8.54)) { it.geoPoint }
        // Every field is carried over, but the entity starts with the address fields, so each
        // value moves to a new position.
        assertValue(
            Ml.TYPE_DRIVER_LICENSE,
            Ml.DriverLicense("DL", "Ann", "B", "Lee", "F", "Main St", "Town", "CA", "90001", "D1", "2020", "2030", "1990", "USA"),
            BarcodeType.DRIVER_LICENSE,
            DriverLicense("Town", "CA", "Main St", "90001", "1990", "DL", "2030", "Ann", "F", "2020", "USA", "Lee", "D1", "B")
        ) { it.driverLicense }
    }

    @Test
    fun sepaCreditTransfer() {
        // Twelve lines with an empty tenth line; the expected entity has eleven fields, so the
        // empty line leaves no gap and the eleventh field holds the text line that follows it.
        val lines = listOf(
            "BCD", "002", "1", "SCT", "GENODEF1XXX", "Verein Muster", "DE02120300000000202051", "EUR12.30",
            "CHAR", "", "Spende 2024", "Danke"
        )
        // Joined with plain newlines, while the later structured case uses CRLF, so both
        // separators are covered.
        val barcode = convert(Source(lines.joinToString("\n")))
        assertEquals(BarcodeType.SEPA, barcode.type)
        assertEquals(
            SepaPaymentInfo(
                "BCD", "002", "1", "SCT", "GENODEF1XXX", "Verein Muster", "DE02120300000000202051", "EUR12.30",
                "CHAR", "Spende 2024", "Danke"
            ),
            barcode.sepaPaymentInfo
        )
        // A structured reference wins over the text; trailing optional lines may be left out.
        val structured = lines.take(10).toMutableList().apply { this[9] = "RF18539007547034" }
        // take(10) cuts the payload right after the filled reference line, leaving out the text
        // and the final line.
        assertEquals("RF18539007547034", convert(Source(structured.joinToString("\r\n"))).sepaPaymentInfo?.reference)
    }

    @Test
    fun swissQrBill() {
        // Creditor block with address type S: name, street, building number, postal code, town,
        // country. The expected result drops the S, joins street with number and postal code with
        // town by spaces, and separates the parts with commas.
        val creditor = listOf("S", "Muster AG", "Seestrasse", "12", "8000", "Zuerich", "CH")
        // Address type K carries two combined address lines and leaves postal code and town empty;
        // the empty parts are left out of the joined debtor address.
        val debtor = listOf("K", "Hans Beispiel", "Bahnhofweg 3", "3000 Bern", "", "", "CH")
        // The seven empty lines fill a block between creditor and amount that has no field in the
        // entity.
        val raw = (listOf("SPC", "0200", "1", "CH4431999123000889012") + creditor + List(7) { "" } +
            listOf("1949.75", "CHF") + debtor +
            listOf("QRR", "210000000003139471430009017", "Rechnung 42", "EPD", "//S1/10/10201409")).joinToString("\r\n")
        val barcode = convert(Source(raw))
        assertEquals(BarcodeType.SWISS_QR, barcode.type)
        assertEquals(
            SwissQRPaymentInfo(
                "SPC", "0200", "1", "CH4431999123000889012", "Muster AG, Seestrasse 12, 8000 Zuerich, CH",
                "1949.75", "CHF", "Hans Beispiel, Bahnhofweg 3, 3000 Bern, CH", "QRR", "210000000003139471430009017",
                "Rechnung 42", "EPD", "//S1/10/10201409"
            ),
            barcode.swissQRPaymentInfo
        )
    }

    @Test
    fun germanMedicationPlan() {
        // The root's attributes fill the plan's first six fields in the order U, a, z, v, p, l.
        // The patient is built from two elements, P for identity and O for allergies, weight,
        // height, creatinine and free text, with p set to 1 becoming pregnant true.
        val xml = """<MP v="026" p="1" U="02BD2867FB02" l="de-DE" a="1" z="2">""" +
            """<P g="Max" f="Muster" t="Dr." egk="A12345" b="19500101" s="M"/>""" +
            """<A n="Praxis Beispiel" lanr="12345" s="Hauptstr. 1" z="10115" c="Berlin" p="030-123" e="p@x.test" t="2024-05-17T09:30:00"/>""" +
            """<O ai="Penicillin" p="1" w="80" h="180" c="1.2" x="Diabetes"/>""" +
            """<S c="411"><M p="1234567" m="1" v="1" du="1" r="Blutdruck"><W w="Ramipril" s="5 mg"/></M><X t="Morgens nuechtern"/></S>""" +
            """<S t="Bei Bedarf"><M a="Ibuprofen 400" f="TAB" t="bei Schmerzen"/><R t="Rezeptur A" x="kuehl lagern"/></S></MP>"""
        // Encoded as Data Matrix, so recognising the plan depends on the XML text and not on a QR
        // format.
        val barcode = convert(Source(xml, Ml.FORMAT_DATA_MATRIX))
        assertEquals(BarcodeType.DE_MEDICATION_PLAN, barcode.type)
        // Attributes the doctor element omits come out as empty strings, and its timestamp becomes
        // a CalendarDateTime with the UTC flag false. Each S element becomes a group with its c
        // and t attributes, its M entries, its X free texts and its R recipes; any of these that
        // is missing gives an empty string or an empty list.
        assertEquals(
            DEMedicationPlan(
                "02BD2867FB02", "1", "2", "026", "1", "de-DE",
                DEMedicationPlanPatient(
                    firstName = "Max", lastName = "Muster", title = "Dr.", ID = "A12345", birthDate = "19500101",
                    gender = "M", weight = "80", height = "180", creatinineValue = "1.2",
                    allergiesIntolerances = "Penicillin", pregnant = true, freeText = "Diabetes"
                ),
                DEMedicationPlanDoctor(
                    "Praxis Beispiel", "12345", "", "", "Hauptstr. 1", "10115", "Berlin", "030-123", "p@x.test",
                    CalendarDateTime(17, 9, 30, 5, 0, 2024, false, "2024-05-17T09:30:00")
                ),
                listOf(
                    DEMedicationPlanMedicationGroup(
                        listOf(
                            DEMedicationPlanMedication(
                                pharmaceuticalNumber = "1234567", substance = "Ramipril", substancePotency = "5 mg",
                                morning = "1", evening = "1", dosingUnit = "1", treatmentReason = "Blutdruck"
                            )
                        ),
                        "411", "", listOf("Morgens nuechtern"), emptyList()
                    ),
                    DEMedicationPlanMedicationGroup(
                        listOf(DEMedicationPlanMedication(drugName = "Ibuprofen 400", dosageForm = "TAB", dosageFreeText = "bei Schmerzen")),
                        "", "Bei Bedarf", emptyList(), listOf(DEMedicationPlanRecipe("Rezeptur A", "kuehl lagern"))
                    )
                )
            ),
            barcode.medicationPlan
        )
    }

    @Test
    fun malformedPayloadsLeaveTheValueNull() {
        // A SEPA header cut off after four lines, a Swiss header cut off after four lines, and
        // unclosed XML. Each still converts, keeps its raw value, falls back to TEXT and leaves
        // all three parsed values null.
        listOf("BCD\n002\n1\nSCT", "SPC\n0200\n1\nCH4431999123000889012", """<MP v="026"><P g="Max"""").forEach { raw ->
            val values = with(convert(Source(raw))) { listOf(rawValue, type, sepaPaymentInfo, swissQRPaymentInfo, medicationPlan) }
            assertEquals(listOf(raw, BarcodeType.TEXT, null, null, null), values)
        }
    }
}
