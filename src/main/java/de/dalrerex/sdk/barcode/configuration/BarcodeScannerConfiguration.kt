/*
 * Holds the options for a barcode scan and turns the chosen formats into ML Kit scanner options.
 * Callers set the public vars after construction. getBarcodeFormats reads codeFormats only when it
 * is called, so changes made before that call take effect. Subclasses change the defaults in their
 * init blocks, which run after these field initializers.
 */
package de.dalrerex.sdk.barcode.configuration

import DorroVia.convert.MlkitBarcodeConverter
import androidx.annotation.Keep
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import java.io.Serializable

@Keep
open class BarcodeScannerConfiguration() : Serializable {
    /**
     * This is built along with the configuration, so creating any configuration also reads the
     * default texts from resources.
     */
    var textConfig: TextConfiguration = TextConfiguration()
    var beepOnSuccess: Boolean = false
    var vibrateOnSuccess: Boolean = true
    var generateBarcodeImage: Boolean = false
    /**
     * If this is set to null, getBarcodeFormats enables all potential barcodes instead of building
     * a format mask.
     */
    var codeFormats: List<BarcodeFormat>? = MlkitBarcodeConverter.supportedFormats
    var barcodeType: BarcodeType? = null
    var bottomImage: Int? = null
    /**
     * Internal, so only code in this module can turn the frame off.
     */
    internal var showDetectionFrame = true
    var showDetectionAnimation = false

    /**
     * Builds a new options object on each call. Example: [QR_CODE, EAN_13] gives 256 or 32 = 288.
     * An empty list folds to 0, and that 0 is passed on unchanged.
     */
    internal fun getBarcodeFormats(): BarcodeScannerOptions {
        // codeFormats is a mutable property, so the compiler can't smart-cast it after this check.
        // That is why the safe calls and the ?: 0 fallback below are needed.
        if (codeFormats != null) {
            // Maps each format to its ML Kit format bit
            val value =
                codeFormats?.map {
                    when (it) {
                        BarcodeFormat.CODE_128 -> Barcode.FORMAT_CODE_128
                        BarcodeFormat.CODE_39 -> Barcode.FORMAT_CODE_39
                        BarcodeFormat.CODE_93 -> Barcode.FORMAT_CODE_93
                        BarcodeFormat.CODABAR -> Barcode.FORMAT_CODABAR
                        BarcodeFormat.EAN_13 -> Barcode.FORMAT_EAN_13
                        BarcodeFormat.EAN_8 -> Barcode.FORMAT_EAN_8
                        BarcodeFormat.ITF -> Barcode.FORMAT_ITF
                        BarcodeFormat.UPC_A -> Barcode.FORMAT_UPC_A
                        BarcodeFormat.UPC_E -> Barcode.FORMAT_UPC_E
                        BarcodeFormat.QR_CODE -> Barcode.FORMAT_QR_CODE
                        BarcodeFormat.PDF417 -> Barcode.FORMAT_PDF417
                        BarcodeFormat.AZTEC -> Barcode.FORMAT_AZTEC
                        BarcodeFormat.DATA_MATRIX -> Barcode.FORMAT_DATA_MATRIX
                        // FORMAT_UNKNOWN is -1, with every bit set, so an UNKNOWN entry turns the whole mask into -1.
                        BarcodeFormat.UNKNOWN -> Barcode.FORMAT_UNKNOWN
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
