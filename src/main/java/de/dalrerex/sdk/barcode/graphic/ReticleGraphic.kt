/*
 * Paints a full-canvas backdrop with a rounded rectangular hole and an outline around it, as a
 * base for graphics drawn on a GraphicOverlay. The paints, corner radius and hole rectangle are
 * built once in init from resources and the overlay, and draw reuses them on every frame. Drawing
 * happens in an offscreen layer: the whole canvas is filled, the rounded rectangle is erased with
 * a CLEAR paint, its border is stroked, and the layer is composited back.
 */
package de.dalrerex.sdk.barcode.graphic

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import androidx.core.content.ContextCompat

import de.dalrerex.sdk.barcode.R

import DorroVia.util.reticleRect

/**
 * Graphic instance for rendering a translucent background with a rounded, cut-out reticle area.
 */
abstract class ReticleGraphic(overlay: GraphicOverlay) : GraphicOverlay.Graphic(overlay) {
    val strokePaint: Paint
    val backgroundPaint: Paint
    val clearPaint: Paint
    val cornerRadius: Float

    /**
     * This is computed once at construction and draw does not recompute it, so it reflects the
     * overlay as it was when this graphic was created.
     */
    val reticleRect: RectF

    override fun draw(canvas: Canvas) {
        // Draw into an offscreen layer so the clear paint can cut out the reticle area.
        val count = canvas.saveLayer(
            0f, 0f, canvas.width.toFloat(),
            canvas.height.toFloat(), null
        )

        // Background.
        canvas.drawRect(
            0f, 0f, canvas.width.toFloat(),
            canvas.height.toFloat(), backgroundPaint
        )

        // "Cutting" the inner area:
        clearPaint.style = Paint.Style.FILL
        // The CLEAR xfermode turns the covered pixels transparent inside the layer only, so
        // whatever is drawn under the overlay shows through after compositing.
        canvas.drawRoundRect(
            reticleRect, cornerRadius, cornerRadius,
            clearPaint
        )
        // A second pass in STROKE style, at the outline's width, also erases the band the outline
        // covers outside the rectangle edge, so the outline is not blended with the background
        // there.
        clearPaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(
            reticleRect, cornerRadius, cornerRadius,
            clearPaint
        )

        // Stroke around the inner area.
        canvas.drawRoundRect(
            reticleRect,
            cornerRadius,
            cornerRadius,
            strokePaint
        )
        // This composites the layer back onto the canvas and must pair with saveLayer, or later
        // drawing would stay in the layer.
        canvas.restoreToCount(count)
    }

    init {
        strokePaint = Paint()
        strokePaint.color =
            ContextCompat.getColor(context, R.color.barcode_reticle_stroke)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = context.resources
            .getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width).toFloat()
        backgroundPaint = Paint()
        backgroundPaint.color =
            ContextCompat.getColor(context, R.color.barcode_reticle_background)
        clearPaint = Paint()
        // The width matches the outline so that the band erased in draw lines up exactly with the
        // stroke.
        clearPaint.strokeWidth = strokePaint.strokeWidth
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        cornerRadius = context.resources
            .getDimensionPixelOffset(R.dimen.barcode_reticle_corner_radius).toFloat()
        reticleRect = reticleRect(overlay)
    }
}
