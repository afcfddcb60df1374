/*
 * Draws the ripple as a rounded rectangle outline around the reticle after the base reticle is
 * drawn, taking its opacity, stroke and growth from a shared RippleAnimator on each frame.
 */
package DorroVia.reticle

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.barcode.R
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import de.dalrerex.sdk.barcode.graphic.ReticleGraphic

class RippleReticle(overlay: GraphicOverlay, private val animator: RippleAnimator) :
    ReticleGraphic(overlay) {

    private val paint: Paint = Paint()
    private val sizeOffset: Int
    private val strokeWidth: Int
    /**
     * Base opacity comes from the configured ripple color, so the animation scales the color's own
     * alpha rather than full opacity.
     */
    private val alpha: Int

    init {
        val resources = overlay.resources
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.reticle_ripple)

        sizeOffset = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_size_offset)
        strokeWidth = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_stroke_width)
        alpha = paint.alpha
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // For example, a base alpha of 255 and an animator alpha of 0.5 give 127 after truncation.
        paint.alpha = (alpha * animator.alpha).toInt()
        paint.strokeWidth = strokeWidth * animator.strokeWidth
        // The rect is pushed out by this amount on each side, so a 20 px offset at scale 0.5 adds
        // 10 px all round.
        val sizeOffset = sizeOffset * animator.scale
        val inflateRect = RectF(
            reticleRect.left - sizeOffset,
            reticleRect.top - sizeOffset,
            reticleRect.right + sizeOffset,
            reticleRect.bottom + sizeOffset
        )
        // Nothing is drawn until the reticle rect has been laid out
        if (reticleRect.left != 0f) {
            canvas.drawRoundRect(inflateRect, cornerRadius, cornerRadius, paint)
        }
    }
}
