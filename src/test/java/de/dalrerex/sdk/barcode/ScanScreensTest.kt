/*
 * Runs the single and multi scan screens end to end under Robolectric. Each test starts a screen
 * from its contract's intent, paints zxing-encoded QR codes onto a blank 720x1280 picture and
 * hands it over as a camera frame. settle then polls until the screen has reacted. The tests check
 * the handed-back result and the vibration, the adapter's list of found codes, each code's cut-out
 * image, and that every frame gets closed, including after the activity is recreated.
 */
package de.dalrerex.sdk.barcode

import android.Manifest
import android.app.Activity
import android.os.Vibrator
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.closed
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.closes
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.draw
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.frame
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.picture
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The scan screens, started from their contracts' intents, handed camera frames of real QR codes. */
@RunWith(RobolectricTestRunner::class)
class ScanScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test. Without the CAMERA grant the screens ask for the permission instead
     * of binding the camera, as ScreenControlsTest's refusal test shows.
     */
    @Before
    fun grantCamera() {
        // context is lateinit, so it must be set before any configuration or screen reads it;
        // reading it unset throws.
        DalrerexSDK.context = app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Encodes text as a size-by-size QR BitMatrix, 260 pixels by default; QRCodeWriter fits its
     * quiet zone inside that size.
     */
    private fun qr(text: String, size: Int = 260) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)

    /** The multi-scan screen, started from its contract's intent. */
    private fun multiScreen(config: MultiBarcodeScanConfiguration = MultiBarcodeScanConfiguration()) =
        Robolectric.buildActivity(MultiBarcodeScanActivity::class.java, MultiBarcodeScanResultContract().createIntent(app, config)).setup()

    /** Hands the screen an upright 720x1280 frame with [left] and [right] side by side. */
    private fun sideBySide(left: BitMatrix, right: BitMatrix) =
        frame(draw(draw(picture(720, 1280), 720, left, 190, 640), 720, right, 530, 640), 720, 1280, 90)

    @Test
    fun singleScanReturnsTheQrCodeInTheReticle() {
        val intent = BarcodeScanResultContract().createIntent(app, BarcodeScannerConfiguration())
        val screen = Robolectric.buildActivity(BarcodeScanActivity::class.java, intent).setup().get()
        // The code is centred at (360, 640), the middle of the 720x1280 picture, so it lies where
        // the reticle expects a code.
        frame(draw(picture(720, 1280), 720, qr("J1 single"), 360, 640), 720, 1280, 90)
        // Waits until the screen is finishing, which is when it hands back a result; checking
        // earlier would read no result yet.
        settle { screen.isFinishing }
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // parseResult with RESULT_OK reads the barcode back from the result intent, the same way a
        // caller's launcher would.
        assertEquals("J1 single", BarcodeScanResultContract().parseResult(result.resultCode, result.resultIntent)?.rawValue)
        // A successful single scan also starts the vibrator, which Robolectric's shadow records.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun multiScanListsEveryCodeInView() {
        val screen = multiScreen().get()
        // The codes are centred at x 190 and 530, 340 apart. At 260 pixels wide they span 60 to
        // 320 and 400 to 660, so both fit in one frame without overlapping.
        sideBySide(qr("left code"), qr("right code"))
        // The count reaches 2 only once both codes of this one frame have been decoded and listed.
        settle { screen.barcodesAdapter.itemCount == 2 }
        assertEquals(2, screen.barcodesAdapter.itemCount)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun multiScanCutsEachNewCodeOfAFrameItsOwnImage() {
        // generateBarcodeImage makes the screen cut out an image per code. NATIVE graphics mode
        // gives real bitmaps whose sizes can be measured.
        val screen = multiScreen(MultiBarcodeScanConfiguration().apply { generateBarcodeImage = true }).get()
        // A 180-pixel and a 260-pixel code give boxes of different sizes, so an image cut from the
        // wrong box fails the size check below.
        val frame = sideBySide(qr("small code", 180), qr("large code"))
        settle { screen.barcodesAdapter.itemCount == 2 }
        val codes = screen.barcodesAdapter.currentList
        assertEquals(2, codes.size)
        for (code in codes) {
            // Each bitmap must be exactly its own bounding box's size, that is, cut from that box
            // and not from the whole frame.
            assertEquals(listOf(code.boundingBox!!.width(), code.boundingBox!!.height()), listOf(code.bitmap!!.width, code.bitmap!!.height))
        }
        // Two distinct paths means each code was saved to its own file.
        assertEquals(2, codes.map { it.imagePath }.toSet().size)
        settle { closed(frame) }
        // The frame must be closed exactly once, although two images were cut from it.
        assertEquals(1, closes(frame))
    }

    @Test
    fun multiScanGoesOnAfterRecreateWithOnlyKnownCodesInView() {
        // Keeps the controller rather than the activity so recreate can be called on it.
        val screen = multiScreen()
        val known = draw(picture(720, 1280), 720, qr("known code"), 360, 640)
        frame(known, 720, 1280, 90)
        settle { screen.get().barcodesAdapter.itemCount == 1 }
        // Recreating binds a new camera; remembering the current one lets the wait below tell them
        // apart.
        val before = ShadowProcessCameraProvider.camera
        screen.recreate() // as on rotation: a new analyzer, the same view model
        // Frames sent before the new camera is bound could go to the old analyzer, so this waits
        // for a different, non-null camera.
        settle { ShadowProcessCameraProvider.camera.let { it != null && it !== before } }
        // The same picture again, so every code in view is already in the list.
        val again = frame(known, 720, 1280, 90)
        settle { closed(again) }
        // Even a frame holding only known codes must be closed, or the recreated analyzer would
        // keep it open.
        assertTrue(closed(again))
    }
}
