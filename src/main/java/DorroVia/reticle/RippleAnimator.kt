/*
 * Drives one expanding ripple around the barcode reticle by playing five animators together in a
 * single AnimatorSet built at construction. Each update listener writes alpha, scale or
 * strokeWidth and asks the overlay to redraw, and a drawing class reads those three values on its
 * next frame. Fade-in runs 0–333 ms, growth and stroke thinning run 333–1166 ms, and fade-out runs
 * 667–1167 ms. The set plays once per start call and lasts 2500 ms in total, so another ripple
 * needs another start call.
 */
package DorroVia.reticle

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay

class RippleAnimator(graphicOverlay: GraphicOverlay) {
    val animatorSet = AnimatorSet()
    /**
     * Opacity multiplier in 0..1, written first by the fade-in animator and later by the fade-out
     * animator.
     */
    var alpha = 0f
        private set
    /**
     * Grows from 0 to 1 and scales how far the ripple reaches outside the reticle.
     */
    var scale = 0f
        private set
    /**
     * Multiplier on the base stroke width, shrinking from 1 to 0.5.
     */
    var strokeWidth = 1f
        private set

    fun start() {
        // Calls are ignored while a ripple is still playing, including the idle tail up to 2500
        // ms, so repeated calls do not restart it.
        if (!animatorSet.isRunning) {
            animatorSet.start()
        }
    }

    fun updateAlpha(graphicOverlay: GraphicOverlay, animation: ValueAnimator) {
        alpha = animation.animatedValue as Float
        graphicOverlay.postInvalidate()
    }

    fun updateFadeAlpha(graphicOverlay: GraphicOverlay, animation: ValueAnimator) {
        alpha = animation.animatedValue as Float
        graphicOverlay.postInvalidate()
    }

    fun updateScale(graphicOverlay: GraphicOverlay, animation: ValueAnimator) {
        scale = animation.animatedValue as Float
        graphicOverlay.postInvalidate()
    }

    fun updateStrokeWidth(graphicOverlay: GraphicOverlay, animation: ValueAnimator) {
        strokeWidth = animation.animatedValue as Float
        graphicOverlay.postInvalidate()
    }

    init {
        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(333)
        alphaAnimator.addUpdateListener { animation: ValueAnimator ->
            updateAlpha(
                graphicOverlay,
                animation
            )
        }

        val fadeAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(500)
        fadeAnimator.setStartDelay(667)
        fadeAnimator.addUpdateListener { animation: ValueAnimator ->
            updateFadeAlpha(
                graphicOverlay,
                animation
            )
        }

        val scaleAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(833)
        scaleAnimator.setStartDelay(333)
        scaleAnimator.interpolator = FastOutSlowInInterpolator()
        scaleAnimator.addUpdateListener { animation: ValueAnimator ->
            updateScale(
                graphicOverlay,
                animation
            )
        }

        val strokeAnimator = ValueAnimator.ofFloat(1f, 0.5f).setDuration(833)
        strokeAnimator.setStartDelay(333)
        strokeAnimator.interpolator = FastOutSlowInInterpolator()
        strokeAnimator.addUpdateListener { animation: ValueAnimator ->
            updateStrokeWidth(
                graphicOverlay,
                animation
            )
        }

        // Idle animator that keeps the set running as a pause between ripples
        val done: ValueAnimator = ValueAnimator.ofInt(0, 0).setDuration(1333)
        done.setStartDelay(1167)

        animatorSet.playTogether(
            alphaAnimator,
            fadeAnimator,
            scaleAnimator,
            strokeAnimator,
            done
        )
    }
}
