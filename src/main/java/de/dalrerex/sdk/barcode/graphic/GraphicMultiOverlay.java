/*
 * A view that draws overlay graphics on top of a camera image of known size. It maps image
 * coordinates to view pixels with a scale-to-fill transform that is centered on the view. Changing
 * the image size or the view's layout sets dirty. onDraw then rebuilds the transform if needed and
 * asks each graphic to draw itself. onDraw walks the graphics list while holding lock, so code
 * that changes the list from another thread needs the same lock.
 */
package de.dalrerex.sdk.barcode.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GraphicMultiOverlay
  extends View {

  public final Object lock = new Object();
  public final ArrayList<OverlayGraphic> graphics = new ArrayList<>();
  public final Matrix transform = new Matrix();

  public int imageWidth;
  public int imageHeight;
  public float scaleFactor = 1.0F;
  public float offsetX;
  public float offsetY;
  public boolean dirty = true;
  public int getImageWidth() {
    return this.imageWidth;
  }

  public int getImageHeight() {
    return this.imageHeight;
  }

  // A new image size changes the fit as well, so the transform is marked stale.
  public void setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
    this.dirty = true;
  }

  public void setImageHeight(int imageHeight) {
    this.imageHeight = imageHeight;
    this.dirty = true;
  }

    public GraphicMultiOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This only marks the fit as stale; scale and offsets are recomputed on the next onDraw.
        this.addOnLayoutChangeListener((view, l1, t, r, b, l2, t2, r2, b2) -> {
            dirty = true;
        });
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized(this.lock) {
            this.updateTransform();
            for (OverlayGraphic graphic : this.graphics) {
                graphic.draw(canvas);
            }

        }
    }

    // Recomputes the image-to-view matrix after a layout change, scaling to fill and centering the overflow.
    public final void updateTransform() {
        // Nothing changes while either image size is zero, and dirty stays true. For example, a
        // view of 1080x1920 (ratio 0.5625) with a 480x640 image (ratio 0.75) takes the else
        // branch. There the scale is 1920/640 = 3 and offsetX is (1920*0.75 - 1080)/2 = 180, so
        // 180 pixels are cut off each side.
        if (this.dirty && this.imageWidth > 0 && this.imageHeight > 0) {
            float viewAspectRatio = (float)this.getWidth() / (float)this.getHeight();
            float requiredAspectRatio = (float)this.imageWidth / (float)this.imageHeight;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            // A view wider than the image fits the width and crops top and bottom. For example, a
            // 1920x1080 view with a 640x480 image gives a scale of 3 and an offsetY of (1440 -
            // 1080)/2 = 180.
            if (viewAspectRatio > requiredAspectRatio) {
                this.scaleFactor = (float)this.getWidth() / (float)this.imageWidth;
                this.offsetY = ((float)this.getWidth() / requiredAspectRatio - (float)this.getHeight()) / (float)2;
            } else {
                this.scaleFactor = (float)this.getHeight() / (float)this.imageHeight;
                this.offsetX = ((float)this.getHeight() * requiredAspectRatio - (float)this.getWidth()) / (float)2;
            }

            this.transform.reset();
            this.transform.setScale(this.scaleFactor, this.scaleFactor);
            // The translation is applied after the scale, so the offsets are in view pixels and
            // shift the scaled image so its overflow is split evenly.
            this.transform.postTranslate(-this.offsetX, -this.offsetY);
            this.dirty = false;
        }
    }

    /**
     * Subclasses implement draw and can read the overlay's public transform and scaleFactor
     * through this reference to map image points.
     */
    public abstract static class OverlayGraphic {
        public final GraphicMultiOverlay overlay;
        public OverlayGraphic(GraphicMultiOverlay overlay) {
            this.overlay = overlay;
        }
        public abstract void draw(Canvas canvas);
    }
}
