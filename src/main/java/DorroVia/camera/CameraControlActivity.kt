/*
 * Gives camera screens pinch-to-zoom, tap-to-focus and a torch toggle for a CameraX camera.
 * attachTouchListener installs one touch listener on the preview. It sends finger-lift events to
 * focus and metering and every other event to a scale detector that scales the current zoom ratio.
 * setFlashState flips the torch from the state the caller passes in, restyles the flash icon to
 * match, and returns the new state for the caller to keep.
 */
package DorroVia.camera

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import de.dalrerex.sdk.barcode.R

abstract class CameraControlActivity : AppCompatActivity() {

    @SuppressLint("ClickableViewAccessibility")
    fun attachTouchListener(
        previewView: PreviewView?, camera: Camera?
    ) {

        // Pinching multiplies the current ratio by the gesture's scale factor; for example, 2.0
        // with a factor of 1.1 requests 2.2. When no zoom state is known, the base is 0f.
        val scaleGestureDetector = ScaleGestureDetector(this, object :
            ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val currentZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 0f
                val scaleFactor = detector.scaleFactor
                camera?.cameraControl?.setZoomRatio(currentZoomRatio * scaleFactor)
                return true
            }
        })

        if (previewView != null) {
            // Returning true consumes every event, so the detector receives the whole gesture.
            // ACTION_UP never reaches the detector, and every final finger lift, including the end
            // of a pinch, requests focus at that spot.
            previewView.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // The factory maps touch coordinates in the preview view to camera metering
                    // points.
                    val factory = previewView.meteringPointFactory
                    val point = factory.createPoint(motionEvent.x, motionEvent.y)

                    // Built with no extra options, so the metering modes and auto-cancel follow
                    // the CameraX defaults.
                    val action = FocusMeteringAction.Builder(point).build()
                    camera?.cameraControl?.startFocusAndMetering(action)
                } else {
                    scaleGestureDetector.onTouchEvent(motionEvent)
                }
                true
            }
        }

    }

    companion object {
        @JvmStatic
        fun setFlashState(
            flashIcon: AppCompatImageView,
            isFlashEnabled: Boolean,
            camera: Camera?
        ): Boolean {
            // isFlashEnabled is the state before the toggle. False turns the torch on with the
            // yellow-tinted on icon and returns true; true turns it off with off_flash_icon tinted
            // white_trans and returns false.
            if (!isFlashEnabled) {
                flashIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        flashIcon.context, R.drawable.on_flash_icon
                    )
                )
                val colorResId = R.color.yellow
                val color = ContextCompat.getColor(flashIcon.context, colorResId)
                ImageViewCompat.setImageTintList(flashIcon, ColorStateList.valueOf(color))
                // Turn on flash
                camera?.cameraControl?.enableTorch(true)
                return true

            } else {
                flashIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        flashIcon.context, R.drawable.off_flash_icon
                    )
                )
                val colorResId = R.color.white_trans
                val color = ContextCompat.getColor(flashIcon.context, colorResId)
                ImageViewCompat.setImageTintList(flashIcon, ColorStateList.valueOf(color))
                // Turn off flash
                camera?.cameraControl?.enableTorch(false)
                return false
            }
        }
    }
}
