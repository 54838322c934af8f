/*
 * Forwards each widget lifecycle call to a fixed array of child widgets in index order. Empty
 * slots are skipped, and exceptions are logged through AppLog instead of rethrown. The child count
 * is fixed at construction. setBoundsAndDimensions supplies per-child layout arrays indexed in
 * parallel with the children, and it must be called before updateCoords. Except in destroy, one
 * try surrounds the whole loop, so an exception stops the call for the remaining children.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;

public class CompositeWidget extends PanelWidget {
    /**
     * Wraps one child widget; the composite nulls this widget on destroy.
     */
    public static class Child {
        PanelWidget widget;
        boolean visible = false;
        
        Child(PanelWidget widget) {
            this.widget = widget;
        }
    }

    CompositeWidget.Child [] children;
    int childCount = 0;

    public CompositeWidget(CompositeWidget.Child [] children) {
        this.children = children;
        this.childCount = children.length;
    }

    private void logError(String func, String child, Exception e) {
        AppLog.warningWithException(null, "Exception in function "+func+" in class "+child+".", e);
    }


    @Override
    public void destroy() {
        int callingIdx = 0;
        try {
            for (int idx = 0; idx < childCount; idx++) {
                callingIdx = idx;
                Child child = children[idx];
                if (child == null) continue;
                try {
                    child.widget.destroy();
                } catch (Exception e) {
                    // Caught per child, so one failing child does not stop the others from being
                    // destroyed.
                    logError("die", " calling idx "+idx, e);
                }
                // Clearing the slot makes any later call skip this child as empty.
                children[idx].widget = null;
                children[idx] = null;
            }
        } catch (Exception e) {
            logError("die", children[callingIdx].toString(), e);
        }
    }

    @Override
    public void draw(Canvas canvas, long now) {
        int callingIdx = 0;
        try {
            for (int idx = 0; idx < childCount; idx++) {
                callingIdx = idx;
                Child child = children[idx];
                if (child == null) continue;
                child.widget.draw(canvas, now);
            }
        } catch (Exception e) {
            logError("doDraw", children[callingIdx].toString(), e);
        }
    }

    @Override
    public void init(DspParams cfg, Context context) {
        int callingIdx = 0;
        try {
            for (int idx = 0; idx < childCount; idx++) {
                callingIdx = idx;
                Child child = children[idx];
                if (child == null) continue;
                child.widget.init(cfg, context);
            }
        } catch (Exception e) {
            logError("doInit", children[callingIdx].toString(), e);
        }
    }

    @Override
    public boolean updatePosition(int idx) {
        boolean updated = false;
        // Only the children decide the result: true if any child reports a change.
        super.updatePosition(idx);
        int callingIdx = 0;
        try {
            for (int child_idx = 0; child_idx < childCount; child_idx++) {
                callingIdx = child_idx;
                Child child = children[child_idx];
                if (child == null) continue;
                updated |= child.widget.updatePosition(idx);
            }
        } catch (Exception e) {
            logError("doUpdateCoords", children[callingIdx].toString(), e);
        }
        return updated;
    }

    @Override
    public void update(long t) {
        int idx = 0;
        try {
            for (; idx < childCount; idx++) {
                Child child = children[idx];
                if (child == null) continue;
                child.widget.update(t);
            }
        } catch (Exception e) {
            // Uses the loop variable itself, so the log names the child that failed.
            logError("doUpdate", children[idx].toString(), e);
        }
    }

    @Override
    public boolean updateCoords(Bounds coords, Dimensions dimensions, long t) {
        // Starts true and is ANDed, so it stays true only if every present child returns true, and
        // it is true when there are no children.
        boolean updated = true;
        // Sets this composite's own bounds, which a containing composite's onTouch tests against.
        super.updateCoords(coords, dimensions, t);
        int calleridx = 0;
        try {
            for (int idx = 0; idx < childCount; idx++) {
                calleridx = idx;
                Child child = children[idx];
                if (child == null) continue;
                // Child idx gets entry idx of each layout array.
                updated &= child.widget.updateCoords(boundsList[idx], dimensionsList[idx], t);
            }
        } catch (Exception e) {
            logError("doUpdateCoords", children[calleridx].toString(), e);
        }
        return updated;
    }


    @Override
    public boolean onTouch(float deltaX, float deltaY, MotionEvent event) {
        float _x = event.getX(), _y = event.getY();
        boolean updated = false;
        int idx=0;
        try {
            for (; idx < childCount; idx++) {
                Child child = children[idx];
                if (child == null) continue;
                PanelWidget widget = child.widget;
                if (widget == null) continue;
                RectF r = widget.bounds;
                // Inclusive hit test against bounds set by updateCoords; every child containing
                // the point gets the event, so overlapping children all receive it.
                if (!(_x >= r.left && _x <= r.right && _y>= r.top && _y <= r.bottom)) continue;

                // True if any receiving child reports an update.
                updated |= widget.onTouch(deltaX, deltaY, event);
            }
        } catch (Exception e) {
            logError("onTouchEvent", children[idx].toString(), e);
        }

        return updated;
    }

    private PanelWidget.Bounds []boundsList;
    private PanelWidget.Dimensions []dimensionsList;

    /**
     * The arrays are stored by reference and must be at least childCount long.
     */
    public void setBoundsAndDimensions(Bounds[] boundsList, Dimensions[] dimensionsList) {
        this.boundsList = boundsList;
        this.dimensionsList = dimensionsList;
    }
}
