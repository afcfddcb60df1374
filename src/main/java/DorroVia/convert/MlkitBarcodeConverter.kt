/*
 * Converts one ML Kit detection at a time into the SDK barcode record and appends it to a
 * caller-owned list. The raw text is first tried as an EPC SEPA transfer, then as a Swiss QR-bill,
 * then as a German medication-plan XML, and the first parser that returns a result sets the type.
 * Otherwise ML Kit's own value type is mapped. Structured ML Kit payloads such as contact,
 * calendar, licence and Wi-Fi are copied field by field, with small mappers turning ML Kit integer
 * constants into SDK enums. The parsers read text by line index or through an XML pull parser, and
 * absent fields become empty strings rather than nulls. The object keeps no mutable state.
 */
package DorroVia.convert

import DorroVia.mlkit.MlKitCalendarMapper
import android.graphics.Bitmap
import android.util.Xml
import com.google.mlkit.vision.barcode.common.Barcode as MlBarcode
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.entities.Address
import de.dalrerex.sdk.barcode.data.entities.AddressType
import de.dalrerex.sdk.barcode.data.entities.CalendarDateTime
import de.dalrerex.sdk.barcode.data.entities.CalendarEvent
import de.dalrerex.sdk.barcode.data.entities.ContactInfo
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlan
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanDoctor
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanMedication
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanMedicationGroup
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanPatient
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanRecipe
import de.dalrerex.sdk.barcode.data.entities.DriverLicense
import de.dalrerex.sdk.barcode.data.entities.Email
import de.dalrerex.sdk.barcode.data.entities.EmailType
import de.dalrerex.sdk.barcode.data.entities.GeoPoint
import de.dalrerex.sdk.barcode.data.entities.PersonName
import de.dalrerex.sdk.barcode.data.entities.Phone
import de.dalrerex.sdk.barcode.data.entities.PhoneType
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.Sms
import de.dalrerex.sdk.barcode.data.entities.SwissQRPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.UrlBookmark
import de.dalrerex.sdk.barcode.data.entities.WiFi
import de.dalrerex.sdk.barcode.data.entities.WifiEncryptionType
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Turns ML Kit's detections into the SDK's [Barcode], decoding the payment and medication-plan
 * payloads that ML Kit reports as plain text.
 */
object MlkitBarcodeConverter {

    /** Every format the scanner can be asked for. */
    val supportedFormats: List<BarcodeFormat> = BarcodeFormat.entries.filter { it != BarcodeFormat.UNKNOWN }

    /** A copy, so that later changes to [list] do not reach the result. */
    fun copyBarcodeList(list: List<Barcode>): List<Barcode> = list.toList()

    /** Converts [mlkitBarcode] and appends it to [detectedList]. */
    fun addDetectedBarcode(
        mlkitBarcode: MlBarcode,
        detectedList: MutableList<Barcode>,
        bitmap: Bitmap?,
        imagePath: String?
    ) {
        // A null raw value runs no parser, so the type then comes only from ML Kit.
        val raw = mlkitBarcode.rawValue
        // All three parsers run on every barcode. Their entry tests (first line BCD, first line
        // SPC, leading <MP) cannot hold together, so at most one returns a value.
        val sepa = raw?.let(::parseSepa)
        val swiss = raw?.let(::parseSwissQR)
        val plan = raw?.let(::parseMedicationPlan)
        val type = when {
            sepa != null -> BarcodeType.SEPA
            swiss != null -> BarcodeType.SWISS_QR
            plan != null -> BarcodeType.DE_MEDICATION_PLAN
            else -> valueType(mlkitBarcode.valueType)
        }
        // The barcode is appended at the end, and its timestamp is the time of conversion, not of
        // the camera frame.
        detectedList.add(
            Barcode(
                boundingBox = mlkitBarcode.boundingBox,
                cornerPoints = mlkitBarcode.cornerPoints,
                rawBytes = mlkitBarcode.rawBytes,
                rawValue = raw,
                displayValue = mlkitBarcode.displayValue,
                format = format(mlkitBarcode.format),
                type = type,
                calendarEvent = mlkitBarcode.calendarEvent?.let {
                    // The start and end times are converted only when present, and are null
                    // otherwise.
                    CalendarEvent(
                        it.summary, it.description, it.location, it.organizer, it.status,
                        it.start?.let(MlKitCalendarMapper::convert), it.end?.let(MlKitCalendarMapper::convert)
                    )
                },
                contactInfo = mlkitBarcode.contactInfo?.let { contact ->
                    ContactInfo(
                        contact.name?.let {
                            // The arguments are positional and all strings, so their order must
                            // match the PersonName constructor, or fields swap with no compile
                            // error.
                            PersonName(it.first, it.formattedName, it.last, it.middle, it.prefix, it.pronunciation, it.suffix)
                        },
                        contact.organization,
                        contact.title,
                        contact.phones.map(::phone),
                        contact.emails.map(::email),
                        contact.urls.toList(),
                        contact.addresses.map { Address(it.addressLines, addressType(it.type)) }
                    )
                },
                driverLicense = mlkitBarcode.driverLicense?.let {
                    // Fourteen positional string arguments; a wrong order here compiles but
                    // misplaces fields.
                    DriverLicense(
                        it.addressCity, it.addressState, it.addressStreet, it.addressZip, it.birthDate,
                        it.documentType, it.expiryDate, it.firstName, it.gender, it.issueDate,
                        it.issuingCountry, it.lastName, it.licenseNumber, it.middleName
                    )
                },
                email = mlkitBarcode.email?.let(::email),
                geoPoint = mlkitBarcode.geoPoint?.let { GeoPoint(it.lat, it.lng) },
                phone = mlkitBarcode.phone?.let(::phone),
                sms = mlkitBarcode.sms?.let { Sms(it.message, it.phoneNumber) },
                url = mlkitBarcode.url?.let { UrlBookmark(it.title, it.url) },
                wifi = mlkitBarcode.wifi?.let { WiFi(it.password, it.ssid, wifiEncryption(it.encryptionType)) },
                sepaPaymentInfo = sepa,
                swissQRPaymentInfo = swiss,
                medicationPlan = plan,
                bitmap = bitmap,
                imagePath = imagePath,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /** The reverse of BarcodeScannerConfiguration.getBarcodeFormats. */
    private fun format(format: Int): BarcodeFormat = when (format) {
        // Any format code not listed below becomes UNKNOWN.
        MlBarcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
        MlBarcode.FORMAT_CODE_39 -> BarcodeFormat.CODE_39
        MlBarcode.FORMAT_CODE_93 -> BarcodeFormat.CODE_93
        MlBarcode.FORMAT_CODABAR -> BarcodeFormat.CODABAR
        MlBarcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
        MlBarcode.FORMAT_EAN_13 -> BarcodeFormat.EAN_13
        MlBarcode.FORMAT_EAN_8 -> BarcodeFormat.EAN_8
        MlBarcode.FORMAT_ITF -> BarcodeFormat.ITF
        MlBarcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
        MlBarcode.FORMAT_UPC_A -> BarcodeFormat.UPC_A
        MlBarcode.FORMAT_UPC_E -> BarcodeFormat.UPC_E
        MlBarcode.FORMAT_PDF417 -> BarcodeFormat.PDF417
        MlBarcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
        else -> BarcodeFormat.UNKNOWN
    }

    /**
     * The SEPA, Swiss QR and medication-plan types never come from here, only from the parsers
     * above. Unlisted ML Kit types give UNKNOWN.
     */
    private fun valueType(type: Int): BarcodeType = when (type) {
        MlBarcode.TYPE_CONTACT_INFO -> BarcodeType.CONTACT_INFO
        MlBarcode.TYPE_EMAIL -> BarcodeType.EMAIL
        MlBarcode.TYPE_ISBN -> BarcodeType.ISBN
        MlBarcode.TYPE_PHONE -> BarcodeType.PHONE
        MlBarcode.TYPE_PRODUCT -> BarcodeType.PRODUCT
        MlBarcode.TYPE_SMS -> BarcodeType.SMS
        MlBarcode.TYPE_TEXT -> BarcodeType.TEXT
        MlBarcode.TYPE_URL -> BarcodeType.URL
        MlBarcode.TYPE_WIFI -> BarcodeType.WIFI
        MlBarcode.TYPE_GEO -> BarcodeType.GEO
        MlBarcode.TYPE_CALENDAR_EVENT -> BarcodeType.CALENDAR_EVENT
        MlBarcode.TYPE_DRIVER_LICENSE -> BarcodeType.DRIVER_LICENSE
        else -> BarcodeType.UNKNOWN
    }

    /**
     * Any email type other than work or home becomes UNKNOWN.
     */
    private fun email(email: MlBarcode.Email) = Email(
        email.address, email.body, email.subject,
        when (email.type) {
            MlBarcode.Email.TYPE_WORK -> EmailType.WORK
            MlBarcode.Email.TYPE_HOME -> EmailType.HOME
            else -> EmailType.UNKNOWN
        }
    )

    /**
     * Any phone type other than the four listed becomes UNKNOWN.
     */
    private fun phone(phone: MlBarcode.Phone) = Phone(
        phone.number,
        when (phone.type) {
            MlBarcode.Phone.TYPE_WORK -> PhoneType.WORK
            MlBarcode.Phone.TYPE_HOME -> PhoneType.HOME
            MlBarcode.Phone.TYPE_FAX -> PhoneType.FAX
            MlBarcode.Phone.TYPE_MOBILE -> PhoneType.MOBILE
            else -> PhoneType.UNKNOWN
        }
    )

    private fun addressType(type: Int) = when (type) {
        MlBarcode.Address.TYPE_WORK -> AddressType.WORK
        MlBarcode.Address.TYPE_HOME -> AddressType.HOME
        else -> AddressType.UNKNOWN
    }

    /**
     * Every encryption type other than WPA and WEP, including an unrecognised one, is reported as
     * OPEN.
     */
    private fun wifiEncryption(type: Int) = when (type) {
        MlBarcode.WiFi.TYPE_WPA -> WifiEncryptionType.WPA
        MlBarcode.WiFi.TYPE_WEP -> WifiEncryptionType.WEP
        else -> WifiEncryptionType.OPEN
    }

    /** The value's lines, without trailing empty ones (optional trailing fields may be left out). */
    private fun lines(raw: String) = raw.lines().dropLastWhile { it.isEmpty() }

    /** An EPC QR code: BCD, then up to 11 more lines, the IBAN (7th) being the last mandatory one. */
    private fun parseSepa(raw: String): SepaPaymentInfo? {
        // String.lines splits on CRLF, LF and CR alike, so the same code parses whatever line
        // ending it was encoded with.
        val l = lines(raw)
        // With 7 lines the code ends at the IBAN, and the later fields come out empty. More than
        // 12 lines is not treated as SEPA.
        if (l.firstOrNull() != "BCD" || l.size !in 7..12) return null
        // An index past the end gives an empty string, so the optional trailing fields never
        // throw.
        fun at(i: Int) = l.getOrElse(i) { "" }
        // The amount stays raw text, currency prefix included. The reference is the tenth line, or
        // the eleventh when that one is empty. For example, lines BCD, 002, 1, SCT, BIC, Name,
        // IBAN, EUR12.5, "", "", Invoice 42 (11 lines) give reference "Invoice 42".
        return SepaPaymentInfo(
            serviceTag = at(0), version = at(1), characterSet = at(2), identification = at(3),
            receiverBIC = at(4), receiverName = at(5), receiverIBAN = at(6), amount = at(7),
            purpose = at(8), reference = at(9).ifEmpty { at(10) }, information = at(11)
        )
    }

    /**
     * A Swiss QR-bill: 31 lines up to the trailer EPD, then billing information and up to two
     * alternative schemes.
     */
    private fun parseSwissQR(raw: String): SwissQRPaymentInfo? {
        // The trailer at index 30 is not empty, so a real bill keeps at least 31 lines even after
        // trailing empty lines are dropped.
        val l = lines(raw)
        if (l.firstOrNull() != "SPC" || l.size !in 31..34) return null
        fun at(i: Int) = l.getOrElse(i) { "" }
        // Address block from index i: type (S structured, K combined), name, street or line 1,
        // building number or line 2, postal code, town, country. Joined as "name, street number,
        // code town, country"; a combined address keeps its two lines.
        fun address(i: Int) = (
            if (at(i) == "K") listOf(at(i + 1), at(i + 2), at(i + 3), at(i + 6))
            else listOf(at(i + 1), "${at(i + 2)} ${at(i + 3)}".trim(), "${at(i + 4)} ${at(i + 5)}".trim(), at(i + 6))
        ).filter { it.isNotEmpty() }.joinToString(", ")
        return SwissQRPaymentInfo(
            qrType = at(0), version = at(1), coding = at(2), iban = at(3), creditorAddress = address(4),
            amount = at(18), currency = at(19), debtorAddress = address(20), referenceType = at(27),
            reference = at(28), unstructuredMessage = at(29), trailer = at(30), billingInformation = at(31)
        )
    }

    /** A German medication plan (BMP): XML with root MP. */
    private fun parseMedicationPlan(raw: String): DEMedicationPlan? {
        // A cheap prefix test before any XML parsing. Leading whitespace is tolerated.
        if (!raw.trimStart().startsWith("<MP")) return null
        // Each element's attributes are kept as a name-to-value map. MP, P, O and A keep their
        // last occurrence, while M and S are built into entries when their end tags arrive.
        var root = emptyMap<String, String>()
        var patient: Map<String, String>? = null
        var observations: Map<String, String>? = null
        var issuer: Map<String, String>? = null
        // A group is added here only when its </S> is reached.
        val groups = mutableListOf<DEMedicationPlanMedicationGroup>()
        var group = emptyMap<String, String>()
        // Medications, free texts and recipes are scratch lists for the current group. They are
        // cleared at each <S> and copied when it closes.
        val medications = mutableListOf<DEMedicationPlanMedication>()
        val freeTexts = mutableListOf<String>()
        val recipes = mutableListOf<DEMedicationPlanRecipe>()
        var medication = emptyMap<String, String>()
        // The substances of the current medication, cleared at each <M> and read at its </M>.
        val substances = mutableListOf<Map<String, String>>()
        // Malformed XML makes the whole parse return null instead of a partial plan, and the
        // caller then falls back to ML Kit's type.
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(raw))
            // Only start and end tags are handled; text content is ignored.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    // Attributes can only be read while the parser sits on a start tag, so they
                    // are captured here. A repeated attribute name keeps its last value.
                    val a = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
                    // Elements are matched by name regardless of nesting, and unknown names are
                    // ignored. A medication closing before the next <S> is wiped by that tag's
                    // clear.
                    when (parser.name) {
                        "MP" -> root = a
                        "P" -> patient = a
                        "O" -> observations = a
                        "A" -> issuer = a
                        "S" -> { group = a; medications.clear(); freeTexts.clear(); recipes.clear() }
                        "M" -> { medication = a; substances.clear() }
                        "W" -> substances.add(a)
                        "X" -> freeTexts.add(a.v("t"))
                        "R" -> recipes.add(DEMedicationPlanRecipe(a.v("t"), a.v("x")))
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG) {
                    // At </S> the scratch lists are copied with toList, because they are cleared
                    // for the next group.
                    when (parser.name) {
                        "M" -> medications.add(medication(medication, substances))
                        "S" -> groups.add(
                            DEMedicationPlanMedicationGroup(
                                medications.toList(), group.v("c"), group.v("t"), freeTexts.toList(), recipes.toList()
                            )
                        )
                    }
                }
            }
        } catch (e: XmlPullParserException) {
            // A parse failure is reported as "not a medication plan".
            return null
        } catch (e: IOException) {
            // Same fallback for a read error.
            return null
        }
        // A missing P or O element then yields empty strings for its fields.
        val p = patient.orEmpty()
        val o = observations.orEmpty()
        // The patient exists if either P or O is present. Breast-feeding and pregnancy are true
        // only for the exact value "1". For example, a lone <O p="1"/> gives a patient with empty
        // names and pregnant true.
        return DEMedicationPlan(
            instanceID = root.v("U"), currentPage = root.v("a"), pageCount = root.v("z"),
            documentVersion = root.v("v"), patchVersion = root.v("p"), languageCountryCode = root.v("l"),
            patient = if (patient == null && observations == null) null else DEMedicationPlanPatient(
                firstName = p.v("g"), lastName = p.v("f"), title = p.v("t"), preName = p.v("v"),
                additionalName = p.v("z"), ID = p.v("egk"), birthDate = p.v("b"), gender = p.v("s"),
                weight = o.v("w"), height = o.v("h"), creatinineValue = o.v("c"),
                allergiesIntolerances = o.v("ai"), breastFeeding = o["b"] == "1", pregnant = o["p"] == "1",
                freeText = o.v("x")
            ),
            doctor = issuer?.let {
                // The issuing date-time is null when the t attribute is absent.
                DEMedicationPlanDoctor(
                    issuer = it.v("n"), doctorNumber = it.v("lanr"), pharmacyID = it.v("idf"),
                    hospitalID = it.v("kik"), street = it.v("s"), zipcode = it.v("z"), place = it.v("c"),
                    phone = it.v("p"), email = it.v("e"), issuingDateTime = it["t"]?.let(::dateTime)
                )
            },
            medicationGroups = groups
        )
    }

    /**
     * Substances and potencies are joined in the same order, so their positions line up. Two W
     * elements with w="A", s="10 mg" and w="B" and no s give substance "A, B" and potency "10 mg,
     * ".
     */
    private fun medication(m: Map<String, String>, substances: List<Map<String, String>>) = DEMedicationPlanMedication(
        pharmaceuticalNumber = m.v("p"),
        substance = substances.joinToString(", ") { it.v("w") },
        drugName = m.v("a"),
        substancePotency = substances.joinToString(", ") { it.v("s") },
        dosageForm = m.v("f"), dosageFormFreeText = m.v("fd"),
        morning = m.v("m"), midday = m.v("d"), evening = m.v("v"), night = m.v("h"),
        dosageFreeText = m.v("t"), dosingUnit = m.v("du"), dosingUnitFreeText = m.v("dud"),
        notes = m.v("i"), treatmentReason = m.v("r"), boundAdditionalLine = m.v("x")
    )

    /** The issuing date-time, YYYY-MM-DDThh:mm:ss; a value of another shape keeps only its raw text. */
    private fun dateTime(raw: String): CalendarDateTime {
        // Group 0 is the whole match. Missing optional groups come back as "", and toIntOrNull
        // turns them into null. A date without a time leaves hours, minutes and seconds null, and
        // anything after the seconds is swallowed by the trailing wildcard.
        val g = Regex("""(\d{4})-(\d{2})-(\d{2})(?:T(\d{2}):(\d{2})(?::(\d{2}))?)?.*""").matchEntire(raw)
            ?.groupValues?.map { it.toIntOrNull() }
        // A value that does not match leaves every number null but keeps rawValue. UTC is judged
        // only by a trailing Z.
        return CalendarDateTime(
            day = g?.get(3), hours = g?.get(4), minutes = g?.get(5), month = g?.get(2), seconds = g?.get(6),
            year = g?.get(1), isUTC = raw.endsWith("Z"), rawValue = raw
        )
    }

    /**
     * An absent attribute reads as an empty string, which is why the plan's fields are never null.
     */
    private fun Map<String, String>.v(key: String) = this[key] ?: ""
}
