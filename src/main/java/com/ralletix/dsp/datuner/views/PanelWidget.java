/*
 * Base widget with default behaviour: bounds comes from updateCoords, and draw and setDimensions
 * do nothing. updatePosition and updateCoords return false, while destroy, init, update and
 * onTouch throw a NullPointerException through throw null.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.tuner.dsp.DspParams;

public class PanelWidget {
    public static final Paint defaultPaint = new Paint();

    /**
     * Every construction reapplies the same settings to the one static paint shared by all
     * widgets.
     */
    PanelWidget() {
        defaultPaint.setAntiAlias(false);
        defaultPaint.setColor(Color.BLACK);
        defaultPaint.setTextAlign(Paint.Align.LEFT);
        defaultPaint.setTextSize(8);
        defaultPaint.setStyle(Paint.Style.FILL);
    }


    RectF bounds = new RectF();


    public boolean updatePosition(int y) {
        return false;
    }

    public static class Bounds {
        /**
         * Integer pixel edges, which updateCoords converts into the float bounds rectangle.
         */
        int left, right, top, bottom;
    }

    public static class Dimensions {
        int width, height;
    }


    public boolean updateCoords(Bounds coords, Dimensions dimensions, long t) {
        // Replaced with a new rectangle on each call.
        bounds = new RectF(coords.left, coords.top, coords.right, coords.bottom);
        return false;
    }

    public void setDimensions(Dimensions dimensions) {
    }

    // Subclasses are expected to override this.
    public void destroy() {
        throw null;
    }

    // Subclasses are expected to override this.
    public void init(DspParams cfg, Context context) {
        throw null;
    }

    public void draw(Canvas canvas, long now) {
    }

    // Subclasses are expected to override this.
    public void update(long now) {
        throw null;
    }

    // Subclasses are expected to override this.
    public boolean onTouch(float deltaX, float deltaY, MotionEvent event ) {
        throw null;
    }

    public String getName() {
        // Fully qualified name of the runtime subclass.
        return this.getClass().getName();
    }
}
