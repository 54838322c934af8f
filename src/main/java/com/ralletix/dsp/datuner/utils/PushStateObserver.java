package com.ralletix.dsp.datuner.utils;

import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.revenuecat.purchases.Purchases;

/**
 * Ties the push user id to the purchases user whenever OneSignal assigns or changes it, as the
 * start-up task does for the id known at start.
 */
public class PushStateObserver implements OSSubscriptionObserver {

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges changes) {
        String userId = changes.getTo().getUserId();
        if (userId != null && Purchases.isConfigured()) {
            Purchases.getSharedInstance().setOnesignalID(userId);
        }
    }
}
