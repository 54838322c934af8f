/*
 * Supplies one shared link movement method whose touch handling catches exceptions.
 */
package com.ralletix.dsp.datuner.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static SafeLinkMovementMethod instance;

    /**
     * Created lazily on first use and then reused for every caller.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new SafeLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(
            TextView widget,
            Spannable buffer,
            MotionEvent event
    ) {
        boolean onTouchEventReturnValue = false;
        try {
            onTouchEventReturnValue = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            // An exception counts as handled, so the touch event is consumed rather than passed
            // on.
            onTouchEventReturnValue = true;
        }
        return onTouchEventReturnValue;
    }

}
