/*
 * Adds nothing to the base configuration; only its type sets it apart.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep

@Keep
class MultiBarcodeScanConfiguration() : BarcodeScannerConfiguration() {
}
