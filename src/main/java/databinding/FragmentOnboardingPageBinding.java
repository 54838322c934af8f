/*
 * Inflates layout fragment_onboarding_page and holds its content LinearLayout, the plain View
 * statusBar, the title TextView and the ImageView image, each looked up once by id. Nothing here
 * sets text, images or sizes; the fields are only references.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/fragment_onboarding_page.xml. */
public final class FragmentOnboardingPageBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.LinearLayout content;
    public final android.view.View statusBar;
    public final android.widget.TextView title;
    public final android.widget.ImageView image;

    /**
     * findViewById returns null for an id missing from the layout, so the matching field is then
     * null.
     */
    private FragmentOnboardingPageBinding(View rootView) {
        this.rootView = rootView;
        content = rootView.findViewById(R.id.content);
        statusBar = rootView.findViewById(R.id.statusBar);
        title = rootView.findViewById(R.id.title);
        image = rootView.findViewById(R.id.image);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentOnboardingPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only supplies layout params unless attachToParent is true, which adds the root to it.
     */
    public static FragmentOnboardingPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentOnboardingPageBinding(root);
    }
}
