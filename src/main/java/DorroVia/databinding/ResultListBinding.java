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
    @NonNull
    public final ConstraintLayout root;

    /**
     * Argument order is root, list, inner layout, cancel, message, confirm. The two Buttons and
     * the two ConstraintLayouts share types, so swapping them compiles but wires cancel and
     * confirm the wrong way round.
     */
    public ResultListBinding(@NonNull ConstraintLayout constraintLayout, @NonNull RecyclerView recyclerView, @NonNull ConstraintLayout constraintLayout2, @NonNull Button button, @NonNull AppCompatTextView appCompatTextView, @NonNull Button button2) {
        this.root = constraintLayout;
        this.resultList = recyclerView;
        this.contentLayout = constraintLayout2;
        this.cancelButton = button;
        this.messageText = appCompatTextView;
        this.confirmButton = button2;
    }

    @NonNull
    public final View getRoot() {
        return this.root;
    }
}
