package de.dalrerex.sdk.barcode.contracts

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import de.dalrerex.sdk.License
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity

/**
 * A contract for producing an intent to launch an activity to scan a single
 * barcode and getting back the scanned barcode (if any)
 *
 * For use with [androidx.activity.result.ActivityResultRegistry.register] and
 * [androidx.activity.result.ActivityResultCaller.registerForActivityResult], please see
 * this:
 *
 * ```kotlin
 * val requestSingleBarcodeScanLauncher = registerForActivityResult(BarcodeScanResultContract()) { result ->
 *    result?.let { myCustomHandler(it) }
 * }
 * ...
 * requestSingleBarcodeScanLauncher.launch(configuration)
 * ```
 */
@Keep
class BarcodeScanResultContract : ActivityResultContract<BarcodeScannerConfiguration, Barcode?>() {
    /**
     * Checks the current license, if it is not valid a null result is returned
     */
    override fun getSynchronousResult(
        context: Context,
        input: BarcodeScannerConfiguration
    ): SynchronousResult<Barcode?>? {
        // A valid license returns null here, so the launcher goes on to start the scan activity.
        if (License.isValid()) return null
        // Without a valid license the callback receives null at once and no activity is launched.
        return SynchronousResult(null)
    }

    /**
     * Prepares the intent to scan a single barcode. The resultant barcode is returned
     * in the onActivityResult callback.
     */
    override fun createIntent(context: Context, input: BarcodeScannerConfiguration): Intent {
        val intent = Intent(context, BarcodeScanActivity::class.java)
        // The extra key is the string form of the configuration class; the scan activity must read
        // it with the same string.
        val keyName = BarcodeScannerConfiguration::class.toString()
        intent.putExtra(keyName, input)
        return intent
    }

    /**
     * Parses resulting [Intent] into a [Barcode]
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Barcode? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later use the type-safe getter; a missing intent or extra yields null
            // whatever the result code.
            return intent?.getParcelableExtra("DETECTION_SCANNED_LIST", Barcode::class.java)
        }
        else {
            @Suppress("DEPRECATION")
            val extra = intent?.getParcelableExtra<Barcode>("DETECTION_SCANNED_LIST")
            if (extra != null) {
                return extra
            }
        }
        return null
    }
}
