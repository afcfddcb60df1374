/*
 * Holds references to a result panel: a RecyclerView of results, a message text, and cancel and
 * confirm buttons inside a content ConstraintLayout, all under a root layout. CameraScanBinding
 * and MultiBarcodeBinding each embed one as a nested binding.
 */
package DorroVia.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class ResultListBinding
implements ViewBinding {
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final Button confirmButton;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final AppCompatTextView messageText;
    @NonNull
    public final RecyclerView resultList;
    /**
     * This is a separate object from contentLayout, and getRoot returns this one.
     */
    @NonNull
    public final ConstraintLayout root;

    /**
     * Argument order is list, content layout, cancel, message, confirm; cancel and confirm are
     * both Button, so swapping them compiles but wires the wrong button.
     */
    public ResultListBinding(@NonNull ConstraintLayout root, @NonNull RecyclerView resultList, @NonNull ConstraintLayout contentLayout, @NonNull Button cancelButton, @NonNull AppCompatTextView messageText, @NonNull Button confirmButton) {
        this.root = root;
        this.resultList = resultList;
        this.contentLayout = contentLayout;
        this.cancelButton = cancelButton;
        this.messageText = messageText;
        this.confirmButton = confirmButton;
    }

    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
