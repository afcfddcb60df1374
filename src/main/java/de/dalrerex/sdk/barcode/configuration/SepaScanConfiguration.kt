/*
 * Preset that limits scans to QR codes with type SEPA. Both are set in init, after the base
 * defaults.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

@Keep
class SepaScanConfiguration() : BarcodeScannerConfiguration() {
    init {
        barcodeType = BarcodeType.SEPA
        codeFormats = listOf(BarcodeFormat.QR_CODE)
    }
}
