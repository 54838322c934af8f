/*
 * Runs one-time startup of the ad, push notification and paywall libraries on an AsyncTask, and
 * queues tasks that must wait for it. The first runWhenReady or start call launches the work.
 * Tasks added before it finishes wait in pendingTasks until onPostExecute flushes them, and tasks
 * added afterwards run at once. initialized has three states: null before the first call, FALSE
 * while the work runs, and TRUE once it has finished.
 */
package com.ralletix.dsp.datuner.utils;

import android.os.AsyncTask;

import ads.AdManager;
import com.ralletix.dsp.datuner.App;
import com.onesignal.OneSignal;
import com.onesignal.OSDeviceState;
import com.revenuecat.purchases.Purchases;
import com.belnovik.billing.paywall.presentation.NativePaywallFragment;

import java.util.ArrayList;
import java.util.List;

public class StartupTasks {

    /**
     * Tasks are dropped once they have run, and removeTask takes out one that has not run yet.
     */
    private static final List<Runnable> pendingTasks = new ArrayList<>();
    private static Boolean initialized = null;

    static void setInitialized(Boolean wasInitialized) {
        initialized = wasInitialized;
    }

    static void flushTasks() {
        runPendingTasks();
    }

    private static void runPendingTasks() {
        int i=0;
        // Size is read on every pass, so tasks appended while the queue runs also run before the
        // clear.
        while (pendingTasks.size() > i) {
            pendingTasks.get(i).run();
            ++i;
        }
        pendingTasks.clear();
    }

    public static void start() {
        runWhenReady(null);
    }

    public static void runWhenReady(Runnable task) {

        if (task != null) {
            pendingTasks.add(task);
        }

        // Setting FALSE before execute means later calls only queue their tasks instead of
        // starting a second InitTask.
        if (initialized == null) {
            initialized = Boolean.FALSE;
            new InitTask().execute();
        }
        else if (initialized) {
            runPendingTasks();
        }

    }

    private static class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final App application = App.getInstance();
            // Each library is set up in its own try, so one failure does not skip the rest.
            try {
                AdManager.initialize(application);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                OneSignal.initWithContext(application);

                OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
                OneSignal.setNotificationOpenedHandler(App.getNotificationOpenHandler());

                OneSignal.deleteTag("RemoveAdsPurchased");
                OneSignal.deleteTag("ClosedWithoutLeavingNue");
                OneSignal.deleteTag("SUPPORTS_OPEN_SUBSCRIPTION_UPSELL_ON_OPEN_WITH_DISCOUNT");

                OneSignal.sendTag(
                        "RevenueCatUserId",
                        Purchases.getSharedInstance().getAppUserID()
                );

                // The OneSignal user id is passed to Purchases only when both the device state and
                // the id exist.
                OSDeviceState notificationDeviceState = OneSignal.getDeviceState();
                if (notificationDeviceState != null) {
                    String notificationUserId = notificationDeviceState.getUserId();
                    if (notificationUserId != null) {
                        Purchases.getSharedInstance().setOnesignalID(notificationUserId);
                    }
                }

                OneSignal.addSubscriptionObserver(new PushStateObserver());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                NativePaywallFragment.setup(application);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Done here, not only once onPostExecute is delivered: a caller that checks before the
            // main thread runs it still sees the finished work.
            setInitialized(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setInitialized(true);
            flushTasks();
        }

    }

    public static boolean isInitialized() {
        // False both before startup begins and while it is running.
        return initialized != null && initialized;
    }

    public static void removeTask(Runnable task) {
        // Removes the first equal task still waiting. A task that has already run is no longer in
        // the list, so nothing happens.
        pendingTasks.remove(task);
    }

}
