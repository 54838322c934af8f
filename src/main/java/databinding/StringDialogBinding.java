/*
 * Inflates layout string_dialog and holds its root and the dialogText TextView, found once by id;
 * the text itself is set by whoever uses the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/string_dialog.xml. */
public final class StringDialogBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.TextView dialogText;

    private StringDialogBinding(View rootView) {
        this.rootView = rootView;
        dialogText = rootView.findViewById(R.id.dialogText);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no parent layout params.
     */
    public static StringDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true adds the root to parent after inflation, so parent must then be
     * non-null.
     */
    public static StringDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.string_dialog, parent, false);
        if (attachToParent) parent.addView(root);
        return new StringDialogBinding(root);
    }
}
