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
    @NonNull
    public final ResultListBinding resultPanel;
    @NonNull
    public final AppCompatImageView iconView;
    @NonNull
    public final GraphicMultiOverlay overlay;
    @NonNull
    public final PreviewView previewView;
    @NonNull
    public final AppCompatTextView statusText;
    @NonNull
    public final AppCompatImageView topImage;

    /**
     * Argument order: the first image is topImage, the second iconView. Both are
     * AppCompatImageView, so a swap compiles silently and binds the wrong view.
     */
    public MultiBarcodeBinding(@NonNull CoordinatorLayout coordinatorLayout, @NonNull ResultListBinding resultListBinding, @NonNull AppCompatImageView appCompatImageView, @NonNull AppCompatImageView appCompatImageView2, @NonNull GraphicMultiOverlay graphicMultiOverlay, @NonNull PreviewView previewView, @NonNull AppCompatTextView appCompatTextView) {
        this.root = coordinatorLayout;
        this.resultPanel = resultListBinding;
        this.topImage = appCompatImageView;
        this.iconView = appCompatImageView2;
        this.overlay = graphicMultiOverlay;
        this.previewView = previewView;
        this.statusText = appCompatTextView;
    }

    /**
     * Declared after the constructor but still assigned in it, like every final field here.
     */
    @NonNull
    public final CoordinatorLayout root;

    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
