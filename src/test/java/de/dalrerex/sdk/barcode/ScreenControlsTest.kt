/*
 * Checks the scan screens' controls and states against the camera shadow, imported as Cam. Cam
 * records the torch, zoom ratios, focus actions and the bound camera. The tests cover flash, pinch
 * zoom, tap to focus and close; the camera permission request and both answers to its refusal
 * dialog; a camera that fails to start; texts set through text configuration; and the reticle's
 * shape, animation and indifference to codes outside it. open starts a screen from a contract's
 * intent and, when granting, waits for a newly bound camera. dialog waits for the next showing
 * AlertDialog, and touch builds multi-pointer events.
 */
package de.dalrerex.sdk.barcode

import DorroVia.reticle.RippleAnimator
import DorroVia.reticle.RippleReticle
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ImageViewCompat
import com.google.zxing.qrcode.QRCodeWriter
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.BatchBarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider as Cam
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.closed
import de.dalrerex.sdk.stubs.ShadowProcessCameraProvider.settle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J11-J15: camera controls, camera permission, camera failure, screen texts, detection frame. */
@RunWith(RobolectricTestRunner::class)
class ScreenControlsTest {
    /**
     * Sets the context as the field initialises, so it is set before any test builds a
     * configuration; the lateinit would throw if read unset.
     */
    private val app = RuntimeEnvironment.getApplication().also { DalrerexSDK.context = it }

    /**
     * Waits for finishing and then asserts it, so a screen that never finishes fails here instead
     * of passing unnoticed.
     */
    private fun closes(screen: Activity) {
        settle { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }

    /** Starts a screen; with [grant], grants the camera and waits until the screen has bound it. */
    private fun <T : Activity> open(c: Class<T>, intent: Intent, grant: Boolean = true): T {
        // Granting before setup lets the screen bind the camera on start instead of requesting the
        // permission.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // An earlier screen in the same test may have bound a camera, so the wait must see a
        // different one.
        val before = Cam.camera
        val screen = Robolectric.buildActivity(c, intent).setup().get()
        // Without a grant no camera will be bound, so waiting here would never end.
        if (grant) settle { Cam.camera.let { it != null && it !== before } }
        return screen
    }

    private fun single(config: BarcodeScannerConfiguration = BarcodeScannerConfiguration(), grant: Boolean = true) =
        open(BarcodeScanActivity::class.java, BarcodeScanResultContract().createIntent(app, config), grant)

    /** The next dialog shown (not [old]). */
    private fun dialog(old: Any? = null): AlertDialog {
        // Skipping old matters when a second screen is opened: the first screen's dialog would
        // otherwise be taken as the new one.
        settle { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * AlertDialog shows its message in the view with id android.R.id.message.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Builds an event with one pointer per x,y pair, with ids 0 to n-1. For example, (300f, 600f,
     * 300f, 900f) gives two pointers at (300, 600) and (300, 900).
     */
    private fun touch(action: Int, vararg xy: Float): MotionEvent {
        val n = xy.size / 2
        val ids = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val at = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        // Down and event time 0, no meta or button state, precision 1 on both axes, and no device,
        // edge flags, source or flags.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun flashZoomFocusAndCloseDriveTheCamera() {
        val screen = single()
        val flash = screen.requireViewById<ImageView>(R.id.btn_flash_icon_toolbar)
        flash.performClick()
        // Pairs the drawable's resource id with its tint, so both must switch together on each
        // click.
        fun icon() = listOf(shadowOf(flash.drawable).createdFromResId, ImageViewCompat.getImageTintList(flash)!!.defaultColor)
        assertEquals(true, Cam.torch)
        assertEquals(listOf(R.drawable.on_flash_icon, app.getColor(R.color.yellow)), icon())
        flash.performClick()
        assertEquals(false, Cam.torch)
        assertEquals(listOf(R.drawable.off_flash_icon, app.getColor(R.color.white_trans)), icon())

        val preview = screen.binding.previewView
        // POINTER_DOWN with index 1 in the pointer-index bits: a second finger touching down.
        val pinch = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300f, 600f))
        preview.dispatchTouchEvent(touch(pinch, 300f, 600f, 300f, 900f))
        // The second finger moves to y 1000, 1100 and 1200. The span grows from 300 to 400, 500
        // and 600: a spread gesture.
        for (y in 1000..1200 step 100) preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300f, 600f, 300f, y * 1f))
        assertTrue(Cam.zoomRatios.last() > 1f) // spread apart: zoom in

        // A down and an up at one point with no move between them is a tap, which should yield
        // exactly one focus action.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200f, 400f))
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200f, 400f))
        assertEquals(1, Cam.focusActions.size)

        screen.requireViewById<ImageView>(R.id.btn_close_icon_toolbar).performClick()
        assertTrue(screen.isFinishing)
        val result = shadowOf(screen)
        // Closing returns RESULT_CANCELED, which parseResult turns into null.
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertNull(BarcodeScanResultContract().parseResult(result.resultCode, result.resultIntent))
    }

    @Test
    fun refusedCameraPermissionOffersTheSettingsPageOrEnds() {
        // Without a grant the screen requests CAMERA itself.
        val toSettings = single(grant = false)
        val asked = shadowOf(toSettings).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // The same request code must be passed back in onRequestPermissionsResult below.
        assertEquals(10, asked.requestCode)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // Calls the callback directly with a denial, as the system does after the user refuses.
        toSettings.onRequestPermissionsResult(10, asked.requestedPermissions, denied)
        val first = dialog()
        assertEquals(app.getString(R.string.error_cameraPermission), first.message())
        // The positive button opens this app's details page in system settings, addressed as
        // package:<name>, and ends the screen.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        closes(toSettings)
        val settings = shadowOf(toSettings).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)

        val ends = single(grant = false)
        // A second screen gets the same refusal; this time the negative button is pressed.
        ends.onRequestPermissionsResult(10, asked.requestedPermissions, denied)
        // Passing first keeps the earlier screen's dialog from being taken again.
        dialog(first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        closes(ends)
        // The safe call allows for no activity having been started at all.
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ends).nextStartedActivity?.action)
    }

    @Test
    fun cameraStartFailureShowsTheErrorThenCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Makes starting the camera fail. The permission is granted by hand above, and the screen
        // is opened without a grant so no wait for a camera happens.
        Cam.noCamera()
        val screen = single(grant = false) // no camera to wait for
        val error = dialog()
        assertEquals(app.getString(R.string.error_loading_page), error.message())
        // The screen stays open until the user confirms the error.
        assertFalse(screen.isFinishing)
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        closes(screen)
    }

    @Test
    fun textConfigurationSetsTitlesCountAndHint() {
        val batch = BatchBarcodeScannerConfiguration()
        // The setters take either plain strings or resource ids; the count title's %d is filled
        // with the current count.
        batch.textConfig.apply {
            setClearButtonTitle("Wipe")
            setFinishButtonTitle(android.R.string.ok)
            setBarcodeCountTitle("Codes: %d")
            setDetectionHintTitle("Aim at a code")
        }
        // The batch contract also opens BarcodeScanActivity.
        val screen = open(BarcodeScanActivity::class.java, BatchBarcodeScanResultContract().createIntent(app, batch))
        assertEquals("Wipe", screen.text(R.id.clear_text_bottom_sheet))
        assertEquals(app.getString(android.R.string.ok), screen.text(R.id.done_text_bottom_sheet))
        // Nothing has been scanned yet, so the count title shows 0.
        assertEquals("Codes: 0", screen.text(R.id.codes_text_bottom_sheet))
        assertEquals("Aim at a code", screen.text(R.id.txt_pointer))

        val multi = MultiBarcodeScanConfiguration()
        // The multi screen's hint is set from a resource id rather than a string.
        multi.textConfig.setDetectionHintTitle(R.string.error_loading_page)
        val intent = MultiBarcodeScanResultContract().createIntent(app, multi)
        val hint = open(MultiBarcodeScanActivity::class.java, intent).text(R.id.txt_pointer)
        assertEquals(app.getString(R.string.error_loading_page), hint)
    }

    @Test
    fun detectionFrameIsWideFor1dSquareFor2dAndIgnoresCodesOutsideIt() {
        // single() fails unless the overlay holds exactly one graphic, the reticle.
        fun reticle(screen: BarcodeScanActivity) = screen.binding.overlay.graphics.single() as RippleReticle

        // CODE_128 is the only format and is one-dimensional, so the reticle should be wide.
        val linear = single(BarcodeScannerConfiguration().apply { codeFormats = listOf(BarcodeFormat.CODE_128) })
        val blank = Cam.frame(Cam.picture(720, 1280), 720, 1280, 90)
        // The reticle is read only after a first frame has passed through the analyzer.
        settle { closed(blank) }
        val wide = reticle(linear).reticleRect
        // Wide means a nonzero height and a width above 1.5 times that height.
        assertTrue(wide.height() > 0 && wide.width() > 1.5f * wide.height())

        val screen = single(BarcodeScannerConfiguration().apply { showDetectionFrame = true; showDetectionAnimation = true })
        val qr = QRCodeWriter().encode("outside", com.google.zxing.BarcodeFormat.QR_CODE, 260, 260)
        // Centred at y 140, the 260-pixel code spans y 10 to 270, near the top edge and away from
        // the centred square frame.
        val outside = Cam.frame(Cam.draw(Cam.picture(720, 1280), 720, qr, 360, 140), 720, 1280, 90)
        settle { closed(outside) }
        // Runs anything the analysis posted to the main thread, so a wrongly accepted code would
        // already have finished the screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        val square = reticle(screen)
        val rect = square.reticleRect
        assertTrue(rect.width() > 0)
        // Square within half a pixel.
        assertEquals(rect.width(), rect.height(), 0.5f)
        // Robolectric plays animations through at once: a whole ripple ran.
        val ripple = RippleReticle::class.java.getDeclaredField("animator").also { it.isAccessible = true }
            .get(square) as RippleAnimator
        assertEquals(1f, ripple.scale, 0.01f)
        assertEquals(0.5f, ripple.strokeWidth, 0.01f)
    }
}
