/*
 * Preset that limits scans to PDF417 with type DRIVER_LICENSE. The init block runs after the base
 * defaults, and callers may still override both.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

@Keep
class DriverScanConfiguration() : BarcodeScannerConfiguration() {
    init {
        codeFormats = listOf(BarcodeFormat.PDF417)
        barcodeType = BarcodeType.DRIVER_LICENSE
    }
}
