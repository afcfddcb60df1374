package de.dalrerex.sdk.barcode.configuration

import DorroVia.convert.MlkitBarcodeConverter
import androidx.annotation.Keep
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import java.io.Serializable

@Keep
open class BarcodeScannerConfiguration() : Serializable {
    var textConfig: TextConfiguration = TextConfiguration()
    var beepOnSuccess: Boolean = false
    var vibrateOnSuccess: Boolean = true
    var generateBarcodeImage: Boolean = false
    /**
     * Defaults to the converter's supported formats, so all-barcode mode needs codeFormats set to
     * null.
     */
    var codeFormats: List<BarcodeFormat>? = MlkitBarcodeConverter.supportedFormats
    var barcodeType: BarcodeType? = null
    var bottomImage: Int? = null
    internal var showDetectionFrame = true
    var showDetectionAnimation = false

    /**
     * Null codeFormats enables every potential barcode, but an empty list gives a mask of 0.
     */
    internal fun getBarcodeFormats(): BarcodeScannerOptions {
        if (codeFormats != null) {
            // Maps each format to its ML Kit Barcode.FORMAT_* bit value
            val value =
                codeFormats?.map {
                    when (it) {
                        BarcodeFormat.CODE_128 -> 1
                        BarcodeFormat.CODE_39 -> 2
                        BarcodeFormat.CODE_93 -> 4
                        BarcodeFormat.CODABAR -> 8
                        BarcodeFormat.EAN_13 -> 32
                        BarcodeFormat.EAN_8 -> 64
                        BarcodeFormat.ITF -> 128
                        BarcodeFormat.UPC_A -> 512
                        BarcodeFormat.UPC_E -> 1024
                        BarcodeFormat.QR_CODE -> 256
                        BarcodeFormat.PDF417 -> 2048
                        BarcodeFormat.AZTEC -> 4096
                        BarcodeFormat.DATA_MATRIX -> 16
                        // -1 has every bit set, so an UNKNOWN entry turns the whole mask into -1.
                        BarcodeFormat.UNKNOWN -> -1
                    }
                }?.fold(
                    0,
                    { acc, barcodeFormat -> acc or barcodeFormat }) ?: 0

            return BarcodeScannerOptions.Builder().setBarcodeFormats(value).build()
        } else {
            return BarcodeScannerOptions.Builder().enableAllPotentialBarcodes().build()
        }
    }
}
