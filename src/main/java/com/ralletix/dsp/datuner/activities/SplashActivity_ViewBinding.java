/*
 * Attaches SplashActivity's root view and loading animation from a source view, failing fast when
 * either required view is missing, and clears both fields again on unbind.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;

import butterknife.Unbinder;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrolin.dsp.datuna.R;

import butterknife.internal.Utils;

public class SplashActivity_ViewBinding implements Unbinder {
    private SplashActivity target;

    public SplashActivity_ViewBinding(SplashActivity target, View source) {
        this.target = target;
        target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
        target.mLoadingAnimation = Utils.findRequiredViewAsType(source, R.id.loadingAnimation, "field 'mLoadingAnimation'", LottieAnimationView.class);
    }

    @Override
    public void unbind() {
        SplashActivity target = this.target;
        // Unbinding twice throws, because the first call nulls the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mRoot = null;
        target.mLoadingAnimation = null;
    }
}
