/*
 * Decides whether to ask for a Google Play in-app review and, if so, runs the two-step Play flow:
 * requestReviewFlow, then launchReviewFlow with the returned ReviewInfo. The caller passes a
 * moment name that must match the configured preference. The first call stores a timestamp in
 * private preferences, and the "DayAfterFirstOpen" moment measures 24 hours from it. The callback
 * runs once on each path: after the flow completes, after a failed request, or after an exception.
 * The one exception is when the activity is gone by the time the request completes.
 */
package com.ralletix.dsp.datuner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.prefs.AppPreferences;
import com.ralletix.dsp.datuner.App;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper {

    private static long getFirstRequestTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "InAppReviewHelper",
                Context.MODE_PRIVATE
        );
        // A stored 0 means no time has been recorded yet, and maybeShowRating treats it that way.
        return preferences.getLong("PREFS_KEY_FIRST_TIME_REQUESTED", 0);
    }

    public static boolean isRatingDisabled() {
        return "Never".equalsIgnoreCase(
                AppPreferences.getRatingsReviewsBeginsToShow()
        );
    }

    /**
     * The completed launch task is ignored, so the callback runs whether the flow succeeded or
     * not.
     */
    private static void runCallback(Runnable callback, Task<Void> task) {
        if (callback != null) {
            callback.run();
        }
    }

    private static void launchReviewFlow(
            FragmentActivity fragmentActivity,
            ReviewManager reviewManager,
            final Runnable callback,
            Task<ReviewInfo> requestTask
    ) {
        // The callback is not run when this returns early.
        if (
                fragmentActivity.isFinishing() ||
                        fragmentActivity.isDestroyed()
        ) {
            // the activity is no longer available
            return;
        }
        // The result is read only when the request succeeded. Otherwise the callback runs
        // right away.
        if (requestTask.isSuccessful()) {
            ReviewInfo reviewInfo = requestTask.getResult();
            try {
                reviewManager
                        .launchReviewFlow(fragmentActivity, reviewInfo)
                        .addOnCompleteListener(task -> runCallback(callback, task));
            } catch (Exception e) {
                // A failure to launch is logged and treated like a finished flow, so the caller
                // still continues.
                App.getAnalytics().logException(e);
                if (callback != null) {
                    callback.run();
                }
            }
        }
        else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static void saveFirstRequestTime(
            Context context,
            long timeInMilliseconds
    ) {
        SharedPreferences preferences = context.getSharedPreferences(
                "InAppReviewHelper",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("PREFS_KEY_FIRST_TIME_REQUESTED", timeInMilliseconds);
        editor.apply();
    }

    private static void requestReview(
            FragmentActivity fragmentActivity,
            final Runnable callback
    ) {
        try {
            ReviewManager reviewManager =
                    ReviewManagerFactory.create(fragmentActivity);
            // The listener receives the request task whether it succeeded or failed;
            // launchReviewFlow checks which.
            reviewManager
                    .requestReviewFlow()
                    .addOnCompleteListener(requestTask -> launchReviewFlow(fragmentActivity, reviewManager, callback, requestTask));
        } catch (Exception e) {
            App.getAnalytics().logException(e);
            if (callback != null) {
                callback.run();
            }
        }
    }

    public static boolean maybeShowRating(
            FragmentActivity fragmentActivity,
            String when,
            final Runnable callback
    ) {

        long firstRequestTime = getFirstRequestTime(fragmentActivity);
        if (firstRequestTime == 0) {
            // decrementing by 24 hours ensures that it will show right away
            firstRequestTime = System.currentTimeMillis() - (24*3600*1000);
            saveFirstRequestTime(fragmentActivity, firstRequestTime);
        }

        // Returns false in four cases: the moment is null or "Never", it differs (ignoring case)
        // from the configured setting, or it is "DayAfterFirstOpen" and fewer than 24 hours have
        // passed since the stored time. Example: stored 10:00 on day one and now 09:00 on day two;
        // 10:00 plus 24 hours is still later, so nothing is shown.
        if (
                when == null ||
                when.equalsIgnoreCase("Never") ||
                !when.equalsIgnoreCase(
                        AppPreferences.getRatingsReviewsBeginsToShow()
                ) ||
                (
                        when.equalsIgnoreCase("DayAfterFirstOpen") &&
                        firstRequestTime + (24L * 3600L * 1000L) >
                                System.currentTimeMillis()
                )
        ) {
            return false;
        }

        requestReview(fragmentActivity, callback);
        App.getAnalytics().logEvent("attempted_to_show_rating_dialog");
        // True means a review request was started, not that the dialog appeared.
        return true;
    }

}
