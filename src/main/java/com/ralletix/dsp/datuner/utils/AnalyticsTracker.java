/*
 * Wraps another Tracker. Every logging call and setEnabled are forwarded to that delegate, and
 * this object registers itself as the delegate's listener so it can react to the events the
 * delegate reports. For each reported event it sends a normalized name to the Facebook logger,
 * when that logger could be created. If the name is in the trigger list set by checkTriggerEvents,
 * it also runs a single stored callback. Pro status changes are sent as a OneSignal tag.
 */
package com.ralletix.dsp.datuner.utils;

import android.app.Application;
import android.os.Bundle;

import analytics.Tracker;
import analytics.TrackerListener;
import com.facebook.appevents.AppEventsLogger;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsTracker implements Tracker, TrackerListener {

    private AppEventsLogger facebookLogger;
    private final List<String> triggerEvents = new ArrayList<>();
    private Runnable onEventCallback;
    private final Tracker delegate;

    public AnalyticsTracker(Application application, Tracker delegate) {
        this.delegate = delegate;
        // Facebook setup failures are swallowed and leave facebookLogger null, so onEventLogged
        // skips that logger.
        try {
            AppEventsLogger.activateApp(application);
            facebookLogger = AppEventsLogger.newLogger(application);
        }
        catch (Exception ignored) {
        }
        delegate.addListener(this);
    }

    @Override
    public void logEventWithParams(String s, Bundle bundle) {
        delegate.logEventWithParams(s, bundle);
    }

    @Override
    public void setEnabled(boolean b) {
        delegate.setEnabled(b);
    }

    @Override
    public void addListener(TrackerListener callback) {
        // Registering listeners through this wrapper always fails, because the wrapper is itself
        // the delegate's listener.
        throw new RuntimeException("Use original Tracker instead.");
    }

    @Override
    public void logEvent(String eventName) {
        delegate.logEvent(eventName);
    }

    public void trackEvent(String eventName) {
        logEvent(eventName);
    }

    /**
     * Sets the OneSignal tag directly, without going through the delegate.
     */
    public void setProUser(boolean isPro) {
        onProStatusChanged(isPro);
    }

    @Override
    public void logAction(String category, String action, String label) {
        delegate.logAction(category, action, label);
    }

    @Override
    public void onProStatusChanged(boolean isPremium) {
        OneSignal.sendTag(
                "IsProSubscriber",
                isPremium ? "true" : "false"
        );
    }

    @Override
    public void onEventLogged(final String eventName, final Bundle bundle) {

        // Names are matched and sent in this form, so "Tuner Opened" becomes "tuner_opened".
        // Trigger names must therefore already be lowercase with underscores.
        final String trimmedName = eventName
                .replace(" ", "_")
                .toLowerCase();

        if (facebookLogger != null) {
            facebookLogger.logEvent(trimmedName);
        }

        if (triggerEvents.contains(trimmedName) && onEventCallback != null) {
            onEventCallback.run();
        }

    }

    @Override
    public void onActionLogged(final String category, final String action, final String label) {
    }

    @Override
    public void onExceptionLogged(final Throwable throwable) {
    }

    @Override
    public void logException(final Throwable throwable) {
        delegate.logException(throwable);
    }

    /**
     * Replaces any earlier trigger list and callback; only one callback is kept at a time.
     */
    public void checkTriggerEvents(String[] events, final Runnable callback) {
        triggerEvents.clear();
        Collections.addAll(triggerEvents, events);
        onEventCallback = callback;
    }

}
