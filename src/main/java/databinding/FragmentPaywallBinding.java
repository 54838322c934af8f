/*
 * Inflates layout fragment_paywall and holds sixteen typed views from it: containers, the older
 * androidx ViewPager with a WormDotsIndicator, three GoProButton fields, progress bars, texts, the
 * restorePurchase Button, a PaywallGradientView and the plain View purchasingProtector. The
 * constructor only looks each one up once by id and sets no listeners, text or visibility, so
 * whoever holds the binding configures them.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/fragment_paywall.xml. */
public final class FragmentPaywallBinding implements ViewBinding {
    private final View rootView;
    public final android.widget.LinearLayout contentContainer;
    public final android.view.View statusBar;
    public final android.widget.ImageView navIcon;
    /**
     * This is the androidx.viewpager ViewPager, not the ViewPager2 of the intro pager binding, so
     * it takes a PagerAdapter.
     */
    public final androidx.viewpager.widget.ViewPager pager;
    public final com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator pagerIndicator;
    public final com.ralletix.dsp.datuner.views.GoProButton goProButton;
    public final com.ralletix.dsp.datuner.views.GoProButton rewardedAdButton;
    public final com.ralletix.dsp.datuner.views.GoProButton startButton;
    /**
     * The layout holds three separate progress bars, each with its own id and field:
     * buttonProgress, restorePurchaseProgress and progressBar.
     */
    public final android.widget.ProgressBar buttonProgress;
    public final android.widget.TextView belowButtonText;
    public final android.widget.TextView legalText;
    public final android.widget.Button restorePurchase;
    public final android.widget.ProgressBar restorePurchaseProgress;
    public final com.belnovik.billing.paywall.presentation.PaywallGradientView gradientView;
    public final android.widget.ProgressBar progressBar;
    public final android.view.View purchasingProtector;

    /**
     * An id absent from the layout leaves its field null; nothing here checks for that.
     */
    private FragmentPaywallBinding(View rootView) {
        this.rootView = rootView;
        contentContainer = rootView.findViewById(R.id.contentContainer);
        statusBar = rootView.findViewById(R.id.statusBar);
        navIcon = rootView.findViewById(R.id.navIcon);
        pager = rootView.findViewById(R.id.pager);
        pagerIndicator = rootView.findViewById(R.id.pagerIndicator);
        goProButton = rootView.findViewById(R.id.goProButton);
        rewardedAdButton = rootView.findViewById(R.id.rewardedAdButton);
        startButton = rootView.findViewById(R.id.startButton);
        buttonProgress = rootView.findViewById(R.id.buttonProgress);
        belowButtonText = rootView.findViewById(R.id.belowButtonText);
        legalText = rootView.findViewById(R.id.legalText);
        restorePurchase = rootView.findViewById(R.id.restorePurchase);
        restorePurchaseProgress = rootView.findViewById(R.id.restorePurchaseProgress);
        gradientView = rootView.findViewById(R.id.gradientView);
        progressBar = rootView.findViewById(R.id.progressBar);
        purchasingProtector = rootView.findViewById(R.id.purchasingProtector);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentPaywallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is inflated without attaching so that it still gets the parent's layout params;
     * with attachToParent true it is added afterward, so parent must then be non-null.
     */
    public static FragmentPaywallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_paywall, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentPaywallBinding(root);
    }
}
