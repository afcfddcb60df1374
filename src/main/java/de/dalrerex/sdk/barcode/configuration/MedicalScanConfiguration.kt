/*
 * Preset that limits scans to DATA_MATRIX with type DE_MEDICATION_PLAN. The init block runs after
 * the base defaults, and callers may override both.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

@Keep
class MedicalScanConfiguration() : BarcodeScannerConfiguration() {
    init {
        codeFormats = listOf(BarcodeFormat.DATA_MATRIX)
        barcodeType = BarcodeType.DE_MEDICATION_PLAN
    }
}
