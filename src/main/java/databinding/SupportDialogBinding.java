/*
 * Inflates layout support_dialog and keeps its root and the supportButton Button, looked up once
 * by id; no click listener is set here.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/support_dialog.xml. */
public final class SupportDialogBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.Button supportButton;

    private SupportDialogBinding(View rootView) {
        this.rootView = rootView;
        supportButton = rootView.findViewById(R.id.supportButton);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SupportDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told never to attach; the root is added to parent only when attachToParent
     * is true, which then needs a non-null parent.
     */
    public static SupportDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.support_dialog, parent, false);
        if (attachToParent) parent.addView(root);
        return new SupportDialogBinding(root);
    }
}
