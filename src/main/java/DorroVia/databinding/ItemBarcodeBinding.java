/*
 * Holds references to the views of one barcode row: a ConstraintLayout root with two images and
 * two text views. The constructor only assigns its arguments.
 */
package DorroVia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ItemBarcodeBinding
implements ViewBinding {
    @NonNull
    public final AppCompatImageView iconView;
    @NonNull
    public final AppCompatImageView imageView;
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final AppCompatTextView subtitleText;
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Argument order is image, title, icon, subtitle, so the two images and the two texts
     * alternate; a swap of same-typed arguments compiles but binds the wrong views.
     */
    public ItemBarcodeBinding(@NonNull ConstraintLayout root, @NonNull AppCompatImageView imageView, @NonNull AppCompatTextView titleText, @NonNull AppCompatImageView iconView, @NonNull AppCompatTextView subtitleText) {
        this.root = root;
        this.imageView = imageView;
        this.titleText = titleText;
        this.iconView = iconView;
        this.subtitleText = subtitleText;
    }

    /**
     * Returns the same object as getRoot but keeps the ConstraintLayout type, so callers avoid a
     * cast.
     */
    @NonNull
    public final ConstraintLayout getRootLayout() {
        return this.root;
    }

    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
