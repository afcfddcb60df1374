/*
 * Holds final references to the views of a camera scan screen. The root is a CoordinatorLayout,
 * and the bottom panel is a nested ResultListBinding, not a view. The constructor only stores what
 * it is given and does no lookup or checking. Callers must therefore pass views already taken from
 * an inflated hierarchy. getRoot hands back the CoordinatorLayout as the screen's top view.
 */
package DorroVia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.barcode.graphic.GraphicOverlay;

public final class CameraScanBinding
implements ViewBinding {
    @NonNull
    public final CoordinatorLayout root;
    /**
     * This is a binding object, not a view; to reach the panel's own view, call
     * bottomPanel.getRoot().
     */
    @NonNull
    public final ResultListBinding bottomPanel;
    @NonNull
    public final AppCompatImageView iconLeft;
    @NonNull
    public final AppCompatImageView iconRight;
    @NonNull
    public final GraphicOverlay overlay;
    @NonNull
    public final PreviewView previewView;
    @NonNull
    public final AppCompatImageView bottomImage;
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Argument order is not field order: the second image is bottomImage, the third and fourth are
     * iconLeft and iconRight. These share a type, so swapping them compiles but binds the wrong
     * views.
     */
    public CameraScanBinding(@NonNull CoordinatorLayout root, @NonNull AppCompatImageView bottomImage, @NonNull ResultListBinding bottomPanel, @NonNull AppCompatImageView iconLeft, @NonNull AppCompatImageView iconRight, @NonNull GraphicOverlay overlay, @NonNull PreviewView previewView, @NonNull AppCompatTextView titleText) {
        this.root = root;
        this.bottomImage = bottomImage;
        this.bottomPanel = bottomPanel;
        this.iconLeft = iconLeft;
        this.iconRight = iconRight;
        this.overlay = overlay;
        this.previewView = previewView;
        this.titleText = titleText;
    }

    /**
     * Returns the same CoordinatorLayout as the root field, typed as View because the ViewBinding
     * interface requires that.
     */
    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
