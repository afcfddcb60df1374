/*
 * Each test drives one helper straight against expected values: the scanner configuration's ML Kit
 * options, closestSupportedSize, reticleRect on a measured overlay, and sorting with
 * BarcodeTimestampComparator.
 */
package de.dalrerex.sdk.barcode

import DorroVia.util.closestSupportedSize
import DorroVia.util.reticleRect
import DorroVia.viewmodel.BarcodeTimestampComparator
import android.app.Activity
import android.util.Size
import android.view.View.MeasureSpec
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode as Ml
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.*
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the scan screens rest on: format mask, analysis size, reticle box, list order. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Setting the SDK context as a side effect of field initialisation gives every test instance
     * the Robolectric application before its test body runs.
     */
    private val app = RuntimeEnvironment.getApplication().also { DalrerexSDK.context = it }

    @Test
    fun formatMaskIsTheOrOfMlKitBitsOrAllFormats() {
        val config = BarcodeScannerConfiguration()
        // Expected values are whole options objects built the same way, so the comparison covers
        // the format mask the configuration produced.
        fun mask(bits: Int) = BarcodeScannerOptions.Builder().setBarcodeFormats(bits).build()
        for (format in BarcodeFormat.entries) { // ML Kit names its bits alike; its FORMAT_UNKNOWN is -1
            config.codeFormats = listOf(format)
            // Reflection finds ML Kit's FORMAT_ constant by each entry's name; an entry with no
            // constant of that name makes getField throw, and the format name as message shows
            // which entry failed.
            assertEquals(format.name, mask(Ml::class.java.getField("FORMAT_" + format.name).getInt(null)), config.getBarcodeFormats())
        }
        config.codeFormats = listOf(BarcodeFormat.EAN_8, BarcodeFormat.QR_CODE)
        assertEquals(mask(Ml.FORMAT_EAN_8 or Ml.FORMAT_QR_CODE), config.getBarcodeFormats())
        // A null format list means no restriction, which becomes the options with all potential
        // barcodes enabled.
        config.codeFormats = null
        assertEquals(BarcodeScannerOptions.Builder().enableAllPotentialBarcodes().build(), config.getBarcodeFormats())
    }

    @Test
    fun closestSupportedSizeTakesTheExactOrTheFirstTallerOrTheLargestSize() {
        // 720x1280 matches exactly; 720x1920 has no match, so the first taller size, 1080x2220, is
        // taken; 3000x4000 is larger than every size, so the largest, 2160x3840, is taken.
        assertEquals(Size(720, 1280), closestSupportedSize(Size(720, 1280)))
        assertEquals(Size(1080, 2220), closestSupportedSize(Size(720, 1920)))
        assertEquals(Size(2160, 3840), closestSupportedSize(Size(3000, 4000)))
    }

    /** A laid-out 720x1280 overlay; [onScreen] attaches it to a window, whose display then counts. */
    private fun reticle(shape: Int, onScreen: Boolean) = GraphicOverlay(app, Robolectric.buildAttributeSet().build()).run {
        boxShape = shape
        // Attaching to an activity's window gives the overlay a non-null display, which sends
        // reticleRect into its screen-size check.
        if (onScreen) Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(this)
        // Measuring and laying out give the overlay the 720x1280 width and height that reticleRect
        // reads.
        measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY))
        layout(0, 0, 720, 1280)
        reticleRect(this)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun reticleIsCentredSquareOrWideAndLargerOnSupportedScreens() {
        // Off screen the wide box is 720·12/22 ≈ 392.7 by 1280/6 ≈ 213.3; on this 720x1280 px
        // screen it is 600 by about 295.4, which meets the height bound of width/1.5 and makes the
        // second width larger.
        val widths = listOf(false, true).map { onScreen ->
            val square = reticle(2, onScreen)
            val wide = reticle(1, onScreen)
            for (r in listOf(square, wide)) {
                assertEquals(360f, r.centerX(), 0.01f)
                assertEquals(640f, r.centerY(), 0.01f)
            }
            assertEquals(square.width(), square.height(), 0.01f)
            assertEquals(square.width(), wide.width(), 0.01f)
            assertTrue(wide.height() in 100f..wide.width() / 1.5f)
            wide.width()
        }
        assertTrue(widths[1] > widths[0])
    }

    /**
     * Every field of Barcode is null except the timestamp, the last argument, which is all the
     * comparator reads here.
     */
    private fun barcode(time: Long?) = Barcode(null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, time)

    @Test
    fun timestampOrderIsNewestFirstWithNullLast() {
        // Newest first, and null timestamps sort after every real one.
        val sorted = listOf(null, 5L, 20L, null, 10L).map(::barcode).sortedWith(BarcodeTimestampComparator() as Comparator<Barcode>)
        assertEquals(listOf(20L, 10L, 5L, null, null), sorted.map { it.timestamp })
    }
}
