package de.dalrerex.sdk.barcode.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import de.dalrerex.sdk.License
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity

/**
 * A contract for producing an intent to launch an activity to scan a barcode batch
 * and getting back a list of barcodes (if any)
 *
 * For use with [androidx.activity.result.ActivityResultRegistry.register] and
 * [androidx.activity.result.ActivityResultCaller.registerForActivityResult]. Please see this:
 *
 * ```kotlin
 * val requestBatchBarcodeScanLauncher = registerForActivityResult(BatchBarcodeScanResultContract()) { result ->
 *     if (result.isNotEmpty()) result.let { myCustomHandler(it) }
 * }
 * ...
 * requestBatchBarcodeScanLauncher.launch(configuration)
 * ```
 */
@Keep
class BatchBarcodeScanResultContract : ActivityResultContract<BatchBarcodeScannerConfiguration, List<Barcode>>() {
    /**
     * Checks the current license if it is not valid an empty List is returned
     */
    override fun getSynchronousResult(
        context: Context,
        input: BatchBarcodeScannerConfiguration
    ): SynchronousResult<List<Barcode>>? {
        if (License.isValid()) return null
        // Without a valid license the callback gets an empty list at once and no activity starts.
        return SynchronousResult(emptyList())
    }

    /**
     * Prepares the intent to scan a multiple barcodes. The resultant barcodes are returned in the onActivityResult callback.
     */
    override fun createIntent(
        context: Context,
        input: BatchBarcodeScannerConfiguration
    ): Intent {
        val intent = Intent(context, BarcodeScanActivity::class.java)
        // Same activity as the single-scan contract but a different key; the activity must read
        // the extra under this class string.
        val keyName = BatchBarcodeScannerConfiguration::class.toString()
        intent.putExtra(keyName, input)
        return intent
    }

    /**
     * Parses resulting [Intent] into a [List] of [Barcode]s
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<Barcode> {
        // Any result other than RESULT_OK, such as a cancelled scan, gives an empty list before
        // the intent is read.
        if (resultCode != Activity.RESULT_OK) return emptyList<Barcode>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later use the type-safe getter; a null intent or absent extra also
            // gives an empty list, never null.
            return intent?.getParcelableArrayListExtra(
                "DETECTION_SCANNED_LIST",
                Barcode::class.java
            ) ?: emptyList<Barcode>()
        }
        else {
            @Suppress("DEPRECATION")
            return intent?.getParcelableArrayListExtra<Barcode>("DETECTION_SCANNED_LIST") ?: emptyList<Barcode>()
        }
    }
}
