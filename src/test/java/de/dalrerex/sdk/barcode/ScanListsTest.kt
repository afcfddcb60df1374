/*
 * Runs whole scan activities under Robolectric. The helpers from ShadowProcessCameraProvider build
 * a picture, draw ZXing QR matrices into it, hand it to the screen as a camera frame, and settle
 * idles the looper until a condition holds. Results are read back through the same result
 * contracts callers use, so each test checks the screens from a caller's side.
 */
package de.dalrerex.sdk.barcode

import DorroVia.databinding.ResultListBinding
import DorroVia.scan.BarcodeAdapter
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.configuration.SepaScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.BatchBarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.closed
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.draw
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.frame
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.picture
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.settle
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Typed single scan, the batch list, list editing in batch and multi, and the saved barcode image. */
@RunWith(RobolectricTestRunner::class)
class ScanListsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow again.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * Runs before each test: it sets the SDK context and grants CAMERA, so a screen checking the
     * camera permission finds it granted.
     */
    @Before
    fun grantCamera() {
        DalrerexSDK.context = app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * setup takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> start(screen: Class<T>, intent: Intent) = Robolectric.buildActivity(screen, intent).setup().get()

    /** Hands the screen an upright 720x1280 frame with a QR code of each text, side by side. */
    private fun show(vararg texts: String, y: Int = 640): ImageProxy {
        val p = picture(720, 1280)
        texts.forEachIndexed { i, t ->
            draw(p, 720, QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, 260, 260), if (texts.size == 1) 360 else 190 + 340 * i, y)
        }
        return frame(p, 720, 1280, 90)
    }

    @Test
    fun sepaScanStaysOpenOnOtherTypesAndReturnsTheSepaCode() {
        // A SEPA scan configuration: the screen keeps scanning until a code of that type appears.
        val screen = start(BarcodeScanActivity::class.java, BarcodeScanResultContract().createIntent(app, SepaScanConfiguration()))
        show("plain text")
        settle { screen.viewModel.barcodes.value?.size == 1 }
        assertEquals(1, screen.viewModel.barcodes.value?.size) // seen, not of the type
        assertFalse(screen.isFinishing)
        // No result has been set yet, so the shadow still reports the default cancelled code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        // An eight-line SEPA payload; the expected entity below is built from just those eight
        // values.
        show("BCD\n002\n1\nSCT\nGENODEF1XXX\nMax Muster\nDE02120300000000202051\nEUR12.30")
        settle { screen.isFinishing }
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The non-null assertion fails the test if the contract yields no barcode.
        val code = BarcodeScanResultContract().parseResult(result.resultCode, result.resultIntent)!!
        assertEquals(BarcodeType.SEPA, code.type)
        assertEquals(
            SepaPaymentInfo("BCD", "002", "1", "SCT", "GENODEF1XXX", "Max Muster", "DE02120300000000202051", "EUR12.30"),
            code.sepaPaymentInfo
        )
    }

    /** Idles until the analyzer has put its frame off by [delay] ms on the main looper's clock. */
    private fun awaitDelayed(delay: Long) =
        settle { main.lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + delay }

    @Test
    fun batchListsNewCodesNewestFirstAfterTheDelayOnceEachAndDoneReturnsThem() {
        val delay = 700L
        val config = BatchBarcodeScannerConfiguration().apply { delayAfterScan = delay }
        val screen = start(BarcodeScanActivity::class.java, BatchBarcodeScanResultContract().createIntent(app, config))
        // Reads the adapter's current list, so each call shows what the rows show at that moment.
        val listed = { screen.barcodesAdapter.currentList.map { it.rawValue } }
        show("first")
        settle { listed().isNotEmpty() } // the first code is taken at once
        show("second")
        // Waits until the analyzer has scheduled the second frame; idling 699 of the 700 ms must
        // leave the list unchanged, and the last millisecond releases it.
        awaitDelayed(delay)
        main.idleFor(Duration.ofMillis(delay - 1))
        assertEquals(listOf("first"), listed())
        main.idleFor(Duration.ofMillis(1))
        settle { listed().size == 2 }
        assertEquals(listOf("second", "first"), listed())
        // The bottom panel's message counts the listed codes.
        assertEquals("2 barcodes", screen.binding.bottomPanel.messageText.text.toString())
        // Shifted 30 px down; after the full delay the frame is closed yet the list stays at two,
        // so a repeated value is not listed again.
        val again = show("first", y = 670) // new box, same value
        awaitDelayed(delay)
        main.idleFor(Duration.ofMillis(delay))
        settle { closed(again) }
        assertEquals(listOf("second", "first"), listed())
        // Confirming finishes the screen with the codes in their displayed order.
        screen.binding.bottomPanel.confirmButton.performClick()
        val result = shadowOf(screen)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(listOf("second", "first"),
            BatchBarcodeScanResultContract().parseResult(result.resultCode, result.resultIntent).map { it.rawValue })
    }

    /** [scan] lists "left" and "right"; deleting left's row leaves right, Clear leaves none. */
    private fun edit(panel: ResultListBinding, list: BarcodeAdapter, scan: () -> Unit) {
        // Both buttons stay disabled while the list is empty.
        assertFalse(panel.cancelButton.isEnabled || panel.confirmButton.isEnabled)
        scan()
        settle { list.itemCount == 2 }
        assertTrue(panel.cancelButton.isEnabled && panel.confirmButton.isEnabled)
        val rows = panel.resultList
        // Without measuring and laying out, the RecyclerView has no view holders and the lookup
        // below would return null.
        rows.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY))
        rows.layout(0, 0, 720, 1280)
        // Found by value, since row order depends on when and how each screen lists its codes.
        val left = list.currentList.indexOfFirst { it.rawValue == "left" }
        rows.findViewHolderForAdapterPosition(left)!!.itemView.findViewById<View>(R.id.delete_icon_item)!!.performClick()
        assertEquals(listOf("right"), list.currentList.map { it.rawValue })
        // The count text keeps the plural form for a single code.
        assertEquals("1 barcodes", panel.messageText.text.toString())
        assertTrue(panel.cancelButton.isEnabled && panel.confirmButton.isEnabled)
        panel.confirmButton.performClick()
        // The result comes from the activity hosting the panel and is parsed with the batch
        // contract for both screens.
        val r = shadowOf(panel.root.context as Activity)
        assertEquals(listOf("right"), BatchBarcodeScanResultContract().parseResult(r.resultCode, r.resultIntent).map { it.rawValue })
        // Cancel acts as Clear here: it empties the list and disables both buttons again.
        panel.cancelButton.performClick()
        assertEquals(0, list.itemCount)
        assertFalse(panel.cancelButton.isEnabled || panel.confirmButton.isEnabled)
    }

    @Test
    fun deleteIconRemovesItsCodeAndClearEmptiesBatchAndMultiLists() {
        // No delay, so the second code is listed as soon as it is seen.
        val config = BatchBarcodeScannerConfiguration().apply { delayAfterScan = 0 }
        val batch = start(BarcodeScanActivity::class.java, BatchBarcodeScanResultContract().createIntent(app, config))
        edit(batch.binding.bottomPanel, batch.barcodesAdapter) {
            show("left")
            // Waiting for the first row keeps the two codes in separate frames, as a batch scan
            // takes them one by one.
            settle { batch.barcodesAdapter.itemCount == 1 }
            show("right")
        }
        val multi = start(MultiBarcodeScanActivity::class.java,
            MultiBarcodeScanResultContract().createIntent(app, MultiBarcodeScanConfiguration()))
        // The multi screen finds both codes in one frame.
        edit(multi.binding.resultPanel, multi.barcodesAdapter) { show("left", "right") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun generatedImageIsAPngOfTheCodeUnderFilesDir() {
        val config = BarcodeScannerConfiguration().apply { generateBarcodeImage = true }
        val screen = start(BarcodeScanActivity::class.java, BarcodeScanResultContract().createIntent(app, config))
        show("J10 image")
        settle { screen.isFinishing }
        val result = shadowOf(screen)
        val code = BarcodeScanResultContract().parseResult(result.resultCode, result.resultIntent)!!
        val file = File(code.imagePath!!)
        // The image is saved into the folder that saveBitmap creates under filesDir.
        assertEquals(File(app.filesDir, "Dalrerex/Barcode_Images"), file.parentFile)
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), file.readBytes().copyOf(4)) // PNG signature
        val png = BitmapFactory.decodeFile(file.path)
        val box = code.boundingBox!!
        // The image has the bounding box's size, so it holds only the detected code.
        assertEquals(listOf(box.width(), box.height()), listOf(png.width, png.height))
        assertTrue(png.width in 150..260) // 21 modules of 8 px, no quiet zone
        // Samples module centres: 3.5 lies in the dark core of the top-left finder, 1.5 in its
        // light ring, and 17.5 in the core of the other two finders of a 21-module code; a red
        // value below 100 counts as dark.
        val module = png.width / 21f
        fun dark(mx: Float, my: Float) = Color.red(png.getPixel((mx * module).toInt(), (my * module).toInt())) < 100
        assertTrue(dark(3.5f, 3.5f) && !dark(1.5f, 3.5f) && dark(17.5f, 3.5f) && dark(3.5f, 17.5f)) // finder patterns
        // The result carries the bitmap as well as its file path.
        assertNotNull(code.bitmap)
    }
}
