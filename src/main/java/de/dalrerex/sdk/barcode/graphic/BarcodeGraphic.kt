/*
 * Draws a detected barcode as a filled and outlined polygon on a GraphicMultiOverlay and moves its
 * corners towards where the same code sits in a fresh list of ML Kit detections. The init block
 * looks up the matching ML Kit barcode by raw value. When both corner sets exist, it starts a 100
 * ms linear animation. The animation's update listener rewrites cornerPoints in place and requests
 * a redraw, and draw traces whatever that array holds at the time, so the shape moves frame by
 * frame.
 */
package de.dalrerex.sdk.barcode.graphic

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.view.animation.LinearInterpolator

import de.dalrerex.sdk.barcode.R
import de.dalrerex.sdk.barcode.data.Barcode

import DorroVia.util.ColorResolver

/**
 * Graphic instance for rendering the outline of a barcode within an associated graphic
 * overlay view, animating its corners towards the newly detected position.
 */
class BarcodeGraphic(
    overlay: GraphicMultiOverlay, context: Context, val barcode: Barcode?,
    val allBarcodes: List<com.google.mlkit.vision.barcode.common.Barcode>
) :
    GraphicMultiOverlay.OverlayGraphic(overlay) {
    val fillPaint: Paint = Paint()
    val strokePaint: Paint

    /**
     * interpolateCorners overwrites the entries of this array during the animation, and draw reads
     * the same array, so the outline follows the interpolated corners. It is null when barcode is
     * null or yields no corner points.
     */
    @Suppress("UNCHECKED_CAST")
    val cornerPoints: Array<Point>? = barcode?.cornerPoints as Array<Point>?

    override fun draw(canvas: Canvas) {

        val path = Path()

        if (cornerPoints != null) {
            // Corners are joined in array order, so they must run around the shape. With null
            // corners the path stays empty and nothing visible is drawn.
            for (i in cornerPoints.indices) {
                val point = cornerPoints[i]
                if (i == 0) {
                    path.moveTo(point.x.toFloat(), point.y.toFloat())
                } else {
                    path.lineTo(point.x.toFloat(), point.y.toFloat())
                }
            }
        }
        // Closing joins the last corner back to the first, which gives the outline its final edge.
        path.close()

        // Draw the quadrilateral
        canvas.drawPath(path, fillPaint)
        // The stroke is drawn after the fill so the 10 px outline sits on top of it.
        canvas.drawPath(path, strokePaint)

        // This requests another frame after every draw, so the overlay keeps redrawing while this
        // graphic is shown.
        overlay.postInvalidate()
    }

    private fun animateCorners(
        cornerPoints: Array<Point>,
        newCornerPoints: Array<Point>
    ) {
        // The fraction runs from 0 to 1 over 100 ms. With the linear interpolator it advances
        // evenly with time, for example reaching 0.5 at 50 ms.
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(100)
        animator.interpolator = LinearInterpolator()

        // Start positions are copied into PointF before the animation begins because cornerPoints
        // itself is overwritten on each update, and reading it live would interpolate from an
        // already moved point. Both arrays need at least four entries, or indexing throws.
        val startTopLeft = PointF(cornerPoints[0].x.toFloat(), cornerPoints[0].y.toFloat())
        val startTopRight = PointF(cornerPoints[1].x.toFloat(), cornerPoints[1].y.toFloat())
        val startBottomRight = PointF(cornerPoints[2].x.toFloat(), cornerPoints[2].y.toFloat())
        val startBottomLeft = PointF(cornerPoints[3].x.toFloat(), cornerPoints[3].y.toFloat())

        val endTopLeft = PointF(newCornerPoints[0].x.toFloat(), newCornerPoints[0].y.toFloat())
        val endTopRight = PointF(newCornerPoints[1].x.toFloat(), newCornerPoints[1].y.toFloat())
        val endBottomRight = PointF(newCornerPoints[2].x.toFloat(), newCornerPoints[2].y.toFloat())
        val endBottomLeft = PointF(newCornerPoints[3].x.toFloat(), newCornerPoints[3].y.toFloat())

        // Each frame passes this graphic explicitly, since interpolateCorners lives in the
        // companion and has no instance of its own.
        animator.addUpdateListener { animation ->
            interpolateCorners(
                startTopLeft, endTopLeft,
                startTopRight, endTopRight,
                startBottomRight, endBottomRight,
                startBottomLeft, endBottomLeft,
                this,
                animation
            )
        }
        animator.start()
    }

    /**
     * Returns the corners of the first ML Kit barcode whose raw value equals this barcode's, or
     * null if none matches. With a null barcode the comparison is against null, so a detection
     * with a null raw value would match.
     */
    private fun findCornerPoints(): Array<Point>? {
        for(barcodeForCorners in allBarcodes) {
            if(barcode?.rawValue == barcodeForCorners.rawValue) {
                return barcodeForCorners.cornerPoints
            }
        }
        return null
    }

    /**
     * Property initializers and this block run in source order, and this block reads fillPaint and
     * cornerPoints, so those declarations must stay above it.
     */
    init {
        fillPaint.color = ColorResolver.resolve(context, R.color.cyan_fill)
        fillPaint.style = Paint.Style.FILL

        strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 10.0f
        strokePaint.color = ColorResolver.resolve(context, R.color.cyan_stroke)
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND

        val newCorners = findCornerPoints()
        // No animation runs unless both the old and the matched corners exist; otherwise the
        // graphic keeps drawing its original corners.
        if (newCorners != null && cornerPoints != null) {
            animateCorners(cornerPoints, newCorners)
        }
    }

    companion object {
        /**
         * Each corner is computed as start + (end - start) * fraction and truncated to whole
         * pixels. For example, start x 100 and end x 140 at fraction 0.5 give 120, and 120.9 would
         * also become 120.
         */
        private fun interpolateCorners(
            startTopLeft: PointF,
            endTopLeft: PointF,
            startTopRight: PointF,
            endTopRight: PointF,
            startBottomRight: PointF,
            endBottomRight: PointF,
            startBottomLeft: PointF,
            endBottomLeft: PointF,
            barcodeGraphic: BarcodeGraphic,
            animation: ValueAnimator
        ) {
            val fraction = animation.animatedFraction

            val interpolatedTopLeft = PointF(
                startTopLeft.x + (endTopLeft.x - startTopLeft.x) * fraction,
                startTopLeft.y + (endTopLeft.y - startTopLeft.y) * fraction
            )

            val interpolatedTopRight = PointF(
                startTopRight.x + (endTopRight.x - startTopRight.x) * fraction,
                startTopRight.y + (endTopRight.y - startTopRight.y) * fraction
            )

            val interpolatedBottomRight = PointF(
                startBottomRight.x + (endBottomRight.x - startBottomRight.x) * fraction,
                startBottomRight.y + (endBottomRight.y - startBottomRight.y) * fraction
            )

            val interpolatedBottomLeft = PointF(
                startBottomLeft.x + (endBottomLeft.x - startBottomLeft.x) * fraction,
                startBottomLeft.y + (endBottomLeft.y - startBottomLeft.y) * fraction
            )

            // Update the corner points with the interpolated coordinates
            val updatedCornerPoints = barcodeGraphic.cornerPoints

            // This writes into the array that draw reads, replacing the Point objects rather than
            // editing them.
            if(updatedCornerPoints != null) {
                updatedCornerPoints[0] = Point(
                    interpolatedTopLeft.x.toInt(),
                    interpolatedTopLeft.y.toInt()
                )
                updatedCornerPoints[1] = Point(
                    interpolatedTopRight.x.toInt(),
                    interpolatedTopRight.y.toInt()
                )
                updatedCornerPoints[2] = Point(
                    interpolatedBottomRight.x.toInt(),
                    interpolatedBottomRight.y.toInt()
                )
                updatedCornerPoints[3] = Point(
                    interpolatedBottomLeft.x.toInt(),
                    interpolatedBottomLeft.y.toInt()
                )
            }

            // Trigger a redraw to animate the change
            barcodeGraphic.overlay.postInvalidate()
        }
    }
}
