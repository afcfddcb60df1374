package de.dalrerex.sdk.barcode.ui

import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import de.dalrerex.sdk.License
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration

public object BarcodeScanner {
    // Returns null when the license is not valid; the configuration is passed
    // under the string form of its Kotlin class as the extra key.
    @Keep
    @JvmStatic
    public fun newScanIntent(context: Context, scanConfig: BarcodeScannerConfiguration): Intent? = if (License.isValid ()) {
        // The reading side must use this same key string, which changes if the configuration class
        // is renamed or moved to another package.
        Intent (context, BarcodeScanActivity::class.java)
            .putExtra(BarcodeScannerConfiguration::class.toString(), scanConfig)
    } else null
}
