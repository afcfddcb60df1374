package de.dalrerex.sdk.barcode.graphic

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import DorroVia.reticle.RippleReticle

/**
 * The list is guarded by lock because graphics may be added from a different thread than the one
 * calling onDraw.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    val lock: Any = Any()
    val graphics: ArrayList<Graphic> = ArrayList()

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the [Graphic.draw] method to define the graphics element. Add
     * instances to the overlay using [GraphicOverlay.add].
     */
    abstract class Graphic(overlay: GraphicOverlay) {

        /** Returns the context of the overlay.  */
        public val context: Context

        /** Draw the graphic on the supplied canvas.  */
        abstract fun draw(canvas: Canvas)

        init {
            context = overlay.context
        }
    }

    /** Adds a graphic to the overlay.  */
    fun add(graphic: RippleReticle) {
        synchronized(lock) { graphics.add(graphic) }
    }

    /** Removes every graphic and redraws the overlay.  */
    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    var boxShape: Int? = 0

    /**
     * Draws the overlay with its associated graphic objects.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Holding lock while iterating stops a concurrent add from changing the list mid-loop,
        // which would throw ConcurrentModificationException.
        synchronized(lock) {
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }
}
