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
    public final AppCompatImageView topImage;
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Argument order is not field order: the second image is topImage, the third and fourth are
     * iconLeft and iconRight. These share a type, so swapping them compiles but binds the wrong
     * views.
     */
    public CameraScanBinding(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppCompatImageView appCompatImageView, @NonNull ResultListBinding resultListBinding, @NonNull AppCompatImageView appCompatImageView2, @NonNull AppCompatImageView appCompatImageView3, @NonNull GraphicOverlay graphicOverlay, @NonNull PreviewView previewView, @NonNull AppCompatTextView appCompatTextView) {
        this.root = coordinatorLayout;
        this.topImage = appCompatImageView;
        this.bottomPanel = resultListBinding;
        this.iconLeft = appCompatImageView2;
        this.iconRight = appCompatImageView3;
        this.overlay = graphicOverlay;
        this.previewView = previewView;
        this.titleText = appCompatTextView;
    }

    /**
     * Returns the same CoordinatorLayout held in root, as ViewBinding requires.
     */
    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
