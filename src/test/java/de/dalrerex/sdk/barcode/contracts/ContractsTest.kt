/*
 * Checks the three result contracts without scanning a code. Because License.isValid returns
 * false, launching any contract answers at once, starts no screen, and newScanIntent gives no
 * intent. parseResult must read a barcode or a list back from an intent that went through a
 * Parcel. createIntent must target the right screen and carry the configuration serialized under
 * its class's name.
 */
package de.dalrerex.sdk.barcode.contracts

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.Parcel
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.*
import de.dalrerex.sdk.barcode.data.*
import de.dalrerex.sdk.barcode.data.entities.Sms
import de.dalrerex.sdk.barcode.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J16 licence gate and J17 result hand-back of the three contracts. */
@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    private val app = RuntimeEnvironment.getApplication().also { DalrerexSDK.context = it }

    /** Launches [input] through a real activity result registry; returns what the callback got. */
    private fun <I, O> launch(contract: ActivityResultContract<I, O>, input: I): List<O> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val got = mutableListOf<O>()
        activity.activityResultRegistry.register("k", contract) { got.add(it) }.launch(input)
        // Runs any delivery posted to the main thread before the callback's results are read.
        shadowOf(Looper.getMainLooper()).idle()
        return got
    }

    @Test
    fun withoutLicenceTheContractsAnswerAtOnceAndStartNoScreen() {
        // A single scan answers null; the batch and multi contracts answer an empty list. Each
        // callback fires exactly once.
        assertEquals(listOf(null), launch(BarcodeScanResultContract(), BarcodeScannerConfiguration()))
        assertEquals(listOf(emptyList<Barcode>()), launch(BatchBarcodeScanResultContract(), BatchBarcodeScannerConfiguration()))
        assertEquals(listOf(emptyList<Barcode>()), launch(MultiBarcodeScanResultContract(), MultiBarcodeScanConfiguration()))
        assertNull(shadowOf(app).nextStartedActivity)
        // No licence means no intent from newScanIntent either.
        assertNull(BarcodeScanner.newScanIntent(app, BarcodeScannerConfiguration()))
    }

    /** [intent] written to a Parcel and read back, as Binder does. */
    private fun viaParcel(intent: Intent): Intent {
        // Writing and reading through a Parcel makes Barcode's own Parcelable code run, which
        // putting it into an Intent alone would not.
        val p = Parcel.obtain()
        intent.writeToParcel(p, 0)
        // Rewinds so reading starts at the first byte written.
        p.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(p).also { p.recycle() }
    }

    /**
     * A QR code of type SMS whose raw bytes, raw value and display value are all raw; it has an
     * SMS entity and timestamp 42, and every other field is null.
     */
    private fun barcode(raw: String) = Barcode(Rect(1, 2, 3, 4), null, raw.toByteArray(), raw, raw, BarcodeFormat.QR_CODE,
        BarcodeType.SMS, null, null, null, null, null, null, Sms(raw, "0170"), null, null, null, null, null, null, null, 42L)

    @Test
    fun parseResultReadsTheScreensResultAfterAParcelRoundTrip() {
        val one = barcode("one")
        // The single result uses the same extra key as the lists.
        val single = viaParcel(Intent().putExtra("DETECTION_SCANNED_LIST", one))
        assertEquals(one, BarcodeScanResultContract().parseResult(Activity.RESULT_OK, single))
        val list = arrayListOf(barcode("a"), barcode("b"))
        val many = viaParcel(Intent().putParcelableArrayListExtra("DETECTION_SCANNED_LIST", list))
        for (contract in listOf(BatchBarcodeScanResultContract(), MultiBarcodeScanResultContract())) {
            // The cast is needed because the list mixes contracts with different input types. Both
            // read the list for RESULT_OK and give an empty list for RESULT_CANCELED.
            assertEquals(list, (contract as ActivityResultContract<*, List<Barcode>>).parseResult(Activity.RESULT_OK, many))
            assertEquals(emptyList<Barcode>(), contract.parseResult(Activity.RESULT_CANCELED, many))
        }
    }

    /** The intent targets [screen] and, after a parcel round trip, holds [config] under its class's key. */
    private fun assertIntent(intent: Intent, screen: Class<*>, config: BarcodeScannerConfiguration) {
        assertEquals(screen.name, intent.component?.className)
        @Suppress("DEPRECATION")
        val read = viaParcel(intent).getSerializableExtra(config::class.toString()) as BarcodeScannerConfiguration
        // The read copy is compared only by its class and codeFormats.
        assertEquals(config.javaClass to config.codeFormats, read.javaClass to read.codeFormats)
    }

    @Test
    fun createIntentTargetsTheScreenWithTheConfigurationUnderItsClassKey() {
        val c = BarcodeScannerConfiguration()
        val b = BatchBarcodeScannerConfiguration()
        val m = MultiBarcodeScanConfiguration()
        // EAN_8 differs from the defaults, so a configuration lost on the way cannot pass by
        // chance.
        for (config in listOf(c, b, m)) config.codeFormats = listOf(BarcodeFormat.EAN_8)
        assertIntent(BarcodeScanResultContract().createIntent(app, c), BarcodeScanActivity::class.java, c)
        assertIntent(BatchBarcodeScanResultContract().createIntent(app, b), BarcodeScanActivity::class.java, b)
        assertIntent(MultiBarcodeScanResultContract().createIntent(app, m), MultiBarcodeScanActivity::class.java, m)
    }
}
