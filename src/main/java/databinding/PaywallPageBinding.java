/*
 * Inflates layout paywall_page and keeps its root with a plain View statusBar, the titleView and
 * subtitleView TextViews and an imageView, each found once by id in the constructor. The binding
 * assigns nothing to them; text and images are set by its users.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/paywall_page.xml. */
public final class PaywallPageBinding implements ViewBinding {
    private final View rootView;
    public final android.view.View statusBar;
    public final android.widget.TextView titleView;
    public final android.widget.TextView subtitleView;
    public final android.widget.ImageView imageView;

    private PaywallPageBinding(View rootView) {
        this.rootView = rootView;
        statusBar = rootView.findViewById(R.id.statusBar);
        titleView = rootView.findViewById(R.id.titleView);
        subtitleView = rootView.findViewById(R.id.subtitleView);
        imageView = rootView.findViewById(R.id.imageView);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static PaywallPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflated detached so that parent only supplies layout params; attachToParent true adds the
     * root to parent, which must then exist.
     */
    public static PaywallPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.paywall_page, parent, false);
        if (attachToParent) parent.addView(root);
        return new PaywallPageBinding(root);
    }
}
