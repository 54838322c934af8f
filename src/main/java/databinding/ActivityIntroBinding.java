/*
 * Inflates layout activity_intro and holds its root and its fragmentContainer frame, which the
 * private constructor finds once by id; a missing id would leave the field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/activity_intro.xml. */
public final class ActivityIntroBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.FrameLayout fragmentContainer;

    private ActivityIntroBinding(View rootView) {
        this.rootView = rootView;
        fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ActivityIntroBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, so the root still gets the parent's layout params;
     * attachToParent true then adds it and needs a non-null parent.
     */
    public static ActivityIntroBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_intro, parent, false);
        if (attachToParent) parent.addView(root);
        return new ActivityIntroBinding(root);
    }
}
