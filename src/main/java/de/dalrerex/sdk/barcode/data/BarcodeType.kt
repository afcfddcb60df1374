package de.dalrerex.sdk.barcode.data

import androidx.annotation.Keep

/**
 * Barcode content can be one of the following types.
 */
@Keep
enum class BarcodeType {
    ///< Calendar event.
    CALENDAR_EVENT,

    ///< Barcode that contains contact information.
    CONTACT_INFO,

    ///< Driver's license.
    DRIVER_LICENSE,

    ///< E-mail address.
    EMAIL,

    ///< GPS coordinates.
    GEO,

    ///< ISBN (International Standard Book Number) number. This type is a subset of products.
    ISBN,

    ///< Phone number.
    PHONE,

    ///< Product barcode (EAN or UPC).
    PRODUCT,

    ///< SMS (short message service)
    SMS,

    ///< Text data.
    TEXT,

    ///< Unknown type
    UNKNOWN,

    ///< URL address.
    URL,

    ///< Wi-Fi credentials.
    WIFI,

    ///< Sepa credentials.
    SEPA,

    ///< Swiss QR code.
    SWISS_QR,

    ///< E-AU transfer
    E_AU,

    ///< DE Medication Plan
    DE_MEDICATION_PLAN,
}
