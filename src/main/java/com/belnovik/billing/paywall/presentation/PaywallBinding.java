/*
 * Holds typed references to the views of the paywall layout, each looked up once by id when the
 * binding is built. The constructor is private, so inflate is the only way to get one. Both
 * inflate forms inflate without attaching: the parent's layout params apply to the root, and the
 * add, if any, is done explicitly.
 */
package com.belnovik.billing.paywall.presentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.cyrolin.dsp.datuna.R;

/** View binding of layout/paywall.xml. */
public final class PaywallBinding implements ViewBinding {
    /**
     * The inflated root returned by getRoot. Every view field below is looked up under it.
     */
    private final View rootView;
    public final android.widget.ScrollView scrollView;
    public final android.widget.LinearLayout contentContainer;
    public final android.view.View statusBar;
    public final android.widget.ImageView navButton;
    public final android.widget.TextView title;
    public final android.widget.TextView subtitle;
    public final android.widget.ImageView image;
    public final android.widget.FrameLayout webContainer;
    public final com.ralletix.dsp.datuner.views.GoProButton goProButton;
    public final com.ralletix.dsp.datuner.views.GoProButton adButton;
    public final com.ralletix.dsp.datuner.views.GoProButton startButton;
    public final android.widget.ProgressBar buttonProgress;
    public final android.widget.TextView belowButtonText;
    public final android.widget.TextView legalText;
    public final android.widget.Button restoreButton;
    public final android.widget.ProgressBar restorePurchaseProgress;
    public final com.belnovik.billing.paywall.presentation.PaywallGradientView gradientView;
    public final android.widget.ProgressBar progress;
    public final android.widget.ProgressBar progressBar;
    public final android.view.View purchasingProtector;

    private PaywallBinding(View rootView) {
        this.rootView = rootView;
        // findViewById searches the whole tree under root, so each field is the first view
        // carrying that id.
        scrollView = rootView.findViewById(R.id.scrollView);
        contentContainer = rootView.findViewById(R.id.contentContainer);
        statusBar = rootView.findViewById(R.id.statusBar);
        navButton = rootView.findViewById(R.id.navButton);
        title = rootView.findViewById(R.id.title);
        subtitle = rootView.findViewById(R.id.subtitle);
        image = rootView.findViewById(R.id.image);
        webContainer = rootView.findViewById(R.id.webContainer);
        goProButton = rootView.findViewById(R.id.goProButton);
        adButton = rootView.findViewById(R.id.adButton);
        startButton = rootView.findViewById(R.id.startButton);
        buttonProgress = rootView.findViewById(R.id.buttonProgress);
        belowButtonText = rootView.findViewById(R.id.belowButtonText);
        legalText = rootView.findViewById(R.id.legalText);
        restoreButton = rootView.findViewById(R.id.restoreButton);
        restorePurchaseProgress = rootView.findViewById(R.id.restorePurchaseProgress);
        gradientView = rootView.findViewById(R.id.gradientView);
        progress = rootView.findViewById(R.id.progress);
        progressBar = rootView.findViewById(R.id.progressBar);
        purchasingProtector = rootView.findViewById(R.id.purchasingProtector);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static PaywallBinding inflate(LayoutInflater inflater) {
        // With a null parent the root inherits no layout params from a container, and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    public static PaywallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot false lets it produce the root's layout params
        // without adding the root.
        View root = inflater.inflate(R.layout.paywall, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return new PaywallBinding(root);
    }
}
