/*
 * Preset that limits scans to QR codes with type SWISS_QR. Both are set in init, after the base
 * defaults.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

@Keep
class SwissScanConfiguration() : BarcodeScannerConfiguration() {
    init {
        barcodeType = BarcodeType.SWISS_QR
        codeFormats = listOf(BarcodeFormat.QR_CODE)
    }
}
