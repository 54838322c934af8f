/*
 * Binds views from a GoProActivity layout to the activity's fields and sends clicks on two views
 * to its handler methods. The constructor finds each required view in source and attaches
 * debounced click listeners. unbind clears those fields and listeners.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrolin.dsp.datuna.R;

public class GoProActivity_ViewBinding implements Unbinder {
    private GoProActivity target;
    private View closeButtonView;
    private View goProButtonView;

    public GoProActivity_ViewBinding(final GoProActivity target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws if the id is absent from source, naming the field or method
        // in its message.
        target.mLottieAnimationView = Utils.findRequiredViewAsType(source, R.id.animation, "field 'mLottieAnimationView'", LottieAnimationView.class);
        view = Utils.findRequiredView(source, R.id.closeX, "field 'mCloseButton' and method 'onCloseButtonClicked'");
        target.mCloseButton = view;
        closeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCloseButtonClicked();
            }
        });
        // This view is kept only here, not on the activity, so its listener can be removed in
        // unbind.
        view = Utils.findRequiredView(source, R.id.goProButton, "method 'onGoProButtonClicked'");
        goProButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onGoProButtonClicked();
            }
        });
    }

    public void unbind() {
        GoProActivity target = this.target;
        // A second call finds target null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.mLottieAnimationView = null;
            target.mCloseButton = null;

            // Removing the listeners drops the anonymous classes that still reference the
            // activity.
            closeButtonView.setOnClickListener(null);
            closeButtonView = null;
            goProButtonView.setOnClickListener(null);
            goProButtonView = null;
        }
    }
}
