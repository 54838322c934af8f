/*
 * Listens to touch events and reports a swipe when the finger moves far enough between down and
 * up. On ACTION_DOWN it records the start position. On ACTION_UP it compares the x distance with
 * its threshold first, then the y distance, picks a direction and calls the listener, which is
 * held only weakly.
 */
package com.ralletix.dsp.datuner.views;

import android.view.MotionEvent;
import android.view.View;

import app.tuner.dsp.AppLog;

import java.lang.ref.WeakReference;

public class SwipeDetector implements View.OnTouchListener {

    /**
     * Thresholds use the same units as MotionEvent.getX/getY (pixels); each defaults to 100.
     */
    private float minSwipeDistanceX = 100;
    private float minSwipeDistanceY = 100;
    private float downX, downY, upX, upY;
    /**
     * A weak reference, so the detector does not keep the listener alive; once the listener is
     * collected, swipes are no longer reported.
     */
    WeakReference<SwipeListener> listener = new WeakReference<>(null);


    public enum SwipeDirection {
        LR,
        RL,
        TB,
        BT,
        None
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setSwipeThresholds(float x, float y) {
        this.minSwipeDistanceX = x;
        this.minSwipeDistanceY = y;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        SwipeDirection direction = SwipeDirection.None;
        boolean sessionOpen = event.getAction() == MotionEvent.ACTION_DOWN;
        try {
            // Runs only on ACTION_UP; its result becomes the return value there, and an exception
            // counts as false. The down event is always consumed so the gesture keeps arriving.
            if (event.getAction() == MotionEvent.ACTION_UP)
                sessionOpen = v.performClick();
        } catch (Exception ignored) {}

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // The deltas are down minus up, so a negative value means movement toward larger
                // coordinates: for example, down at x 50 and up at x 200 gives deltaX -150, |150|
                // ≥ 100, which is LR.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if (Math.abs(deltaX) >= minSwipeDistanceX) {

                    if (deltaX < 0) {
                        AppLog.info("sd","Swipe Left to Right");
                        direction = SwipeDirection.LR;
                    }
                    if (deltaX > 0) {
                        AppLog.info("sd","Swipe Right to Left");
                        direction = SwipeDirection.RL;
                    }
                }
                else
                    // swipe vertical?
                    if (Math.abs(deltaY) >= minSwipeDistanceY) {

                        if (deltaY < 0) {
                            AppLog.info("sd","Swipe Top to Bottom");
                            direction = SwipeDirection.TB;
                        }

                        if (deltaY > 0) {
                            AppLog.info("sd","Swipe Bottom to Top");
                            direction = SwipeDirection.BT;
                        }
                    }

                break;
            }
        }

        // Only ACTION_UP can set a direction; other actions return without calling the listener.
        if (direction != SwipeDirection.None) {
            SwipeListener listener = this.listener.get();

            if (listener != null)
                listener.onSwipe(downX, upX, downY, upY, direction);
        }

        return sessionOpen;
    }


    public interface SwipeListener {
        /**
         * The values arrive as downX, upX, downY, upY.
         */
        void onSwipe(float x1, float x2, float y1, float y2, SwipeDirection direction);
    }
}
