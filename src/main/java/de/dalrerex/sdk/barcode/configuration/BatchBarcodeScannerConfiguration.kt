/*
 * A scanner configuration that adds only delayAfterScan, which defaults to 100.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep

@Keep
class BatchBarcodeScannerConfiguration() : BarcodeScannerConfiguration() {
    var delayAfterScan = 100L
}
