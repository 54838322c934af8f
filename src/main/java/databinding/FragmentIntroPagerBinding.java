/*
 * Inflates layout fragment_intro_pager and exposes its ViewPager2 pager, its DotsIndicator and the
 * GoProButton continueButton, each typed and looked up once by id in the constructor. The binding
 * only finds the views; nothing here links the indicator to the pager.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/fragment_intro_pager.xml. */
public final class FragmentIntroPagerBinding implements ViewBinding {
    private final View rootView;
    public final androidx.viewpager2.widget.ViewPager2 pager;
    public final com.tbuonomo.viewpagerdotsindicator.DotsIndicator indicator;
    public final com.ralletix.dsp.datuner.views.GoProButton continueButton;

    private FragmentIntroPagerBinding(View rootView) {
        this.rootView = rootView;
        pager = rootView.findViewById(R.id.pager);
        indicator = rootView.findViewById(R.id.indicator);
        continueButton = rootView.findViewById(R.id.continueButton);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentIntroPagerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches; when attachToParent is true the root is added to parent afterward,
     * so parent must not be null then.
     */
    public static FragmentIntroPagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_intro_pager, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentIntroPagerBinding(root);
    }
}
