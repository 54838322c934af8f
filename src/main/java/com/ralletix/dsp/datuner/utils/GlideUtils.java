package com.ralletix.dsp.datuner.utils;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Class to wrap glide and return the app's request manager type
 */
public final class GlideUtils {

    /**
     * Returns a request manager for the given context.
     *
     * @see Glide#with(Context)
     */
    public static GlideRequestManager withContext(Context context) {
        // Glide.with returns a RequestManager. This cast succeeds only when the app's Glide setup
        // creates GlideRequestManager instances, otherwise it throws ClassCastException.
        return (GlideRequestManager) Glide.with(context);
    }

    /**
     * Returns a request manager for the given fragment.
     *
     * @see Glide#with(Fragment)
     */
    public static GlideRequestManager withFragment(Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    /**
     * Returns a request manager for the given activity.
     *
     * @see Glide#with(FragmentActivity)
     */
    public static GlideRequestManager withActivity(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }
}
