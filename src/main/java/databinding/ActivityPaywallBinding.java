/*
 * Inflates layout activity_paywall and keeps its root, the fragmentContainer frame and the
 * progressBar, each looked up once by id when the binding is constructed.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/activity_paywall.xml. */
public final class ActivityPaywallBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.FrameLayout fragmentContainer;
    public final android.widget.ProgressBar progressBar;

    private ActivityPaywallBinding(View rootView) {
        this.rootView = rootView;
        fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the root is inflated detached and gets no parent layout params.
     */
    public static ActivityPaywallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPaywallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_paywall, parent, false);
        // Added here rather than by the inflater, so attachToParent true requires a non-null
        // parent.
        if (attachToParent) parent.addView(root);
        return new ActivityPaywallBinding(root);
    }
}
