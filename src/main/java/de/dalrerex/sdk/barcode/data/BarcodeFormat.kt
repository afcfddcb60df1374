package de.dalrerex.sdk.barcode.data

import androidx.annotation.Keep

/**
 * Different barcode formats.
 */
@Keep
enum class BarcodeFormat {
    ///< Code 128 barcode.
    CODE_128,

    ///< Code 39 barcode.
    CODE_39,

    ///< Code 93 barcode.
    CODE_93,

    ///< Codabar (NW7) barcode.
    CODABAR,

    ///< EAN-13 barcode.
    EAN_13,

    ///< EAN-8 barcode.
    EAN_8,

    ///< ITF (Interleaved-2 of 5) barcode.
    ITF,

    ///< UPC-A barcode.
    UPC_A,

    ///< UPC-E barcode.
    UPC_E,

    ///< QR code.
    QR_CODE,

    ///< PDF417 barcode.
    PDF417,

    ///< Aztec barcode.
    AZTEC,

    ///< Data Matrix barcode.
    DATA_MATRIX,

    ///< Unknown type of barcode.
    UNKNOWN
}
