/*
 * Holds references to the views of a multi-barcode camera screen under a CoordinatorLayout root.
 * These are a preview, a GraphicMultiOverlay, a status text, close and flash icons, and a nested
 * ResultListBinding for results. The constructor assigns every field exactly once and looks
 * nothing up.
 */
package DorroVia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.barcode.graphic.GraphicMultiOverlay;

public final class MultiBarcodeBinding
implements ViewBinding {
    /**
     * This is a nested binding; its getRoot gives the panel's view.
     */
    @NonNull
    public final ResultListBinding resultPanel;
    @NonNull
    public final AppCompatImageView flashIcon;
    @NonNull
    public final GraphicMultiOverlay overlay;
    @NonNull
    public final PreviewView previewView;
    @NonNull
    public final AppCompatTextView statusText;
    @NonNull
    public final AppCompatImageView closeIcon;

    /**
     * Argument order: the first image is closeIcon, the second flashIcon. Both are
     * AppCompatImageView, so a swap compiles silently and binds the wrong view.
     */
    public MultiBarcodeBinding(@NonNull CoordinatorLayout root, @NonNull ResultListBinding resultPanel, @NonNull AppCompatImageView closeIcon, @NonNull AppCompatImageView flashIcon, @NonNull GraphicMultiOverlay overlay, @NonNull PreviewView previewView, @NonNull AppCompatTextView statusText) {
        this.root = root;
        this.resultPanel = resultPanel;
        this.closeIcon = closeIcon;
        this.flashIcon = flashIcon;
        this.overlay = overlay;
        this.previewView = previewView;
        this.statusText = statusText;
    }

    /**
     * Declared after the constructor but still final and assigned in it, so it is set before any
     * call to getRoot.
     */
    @NonNull
    public final CoordinatorLayout root;

    /**
     * Returns the CoordinatorLayout root typed as View, as ViewBinding requires.
     */
    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
