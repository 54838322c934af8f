/*
 * Draws two strings on one line that share a single text size and baseline: one left-aligned from
 * an anchor near the start, and one right-aligned at the end of the line width. init creates the
 * paints and must run before draw and setTypeface. updateCoords places the anchors and lays out at
 * once unless the size is locked. The text setters only mark a side dirty, and draw redoes the
 * layout whenever either side is dirty.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.FrequencyMath;

import com.ralletix.dsp.datuner.utils.Theme;

public class TextWidget extends PanelWidget {
    OffsetTracker layout = new OffsetTracker();
    private OffsetTracker.OffsetPoint leftAnchor = layout.newPoint();
    private OffsetTracker.OffsetPoint rightAnchor = layout.newPoint();
    private OffsetTracker.OffsetPoint baseline = layout.newPoint();
    private Paint rightPaint, leftPaint;
    private Theme theme;

    private int width=1, lineHeight=1;
    private String leftText="", rightText = "";
    private boolean leftDirty, rightDirty;
    private boolean sizeLocked;

    private Rect textBounds = new Rect();

    private void initPaints(Context context) {
        leftPaint = new Paint();
        rightPaint = new Paint();
        theme = AppPreferences.getCurrentTheme();
        try {
            leftPaint.setAntiAlias(true);
            leftPaint.setColor(Color.WHITE);
            leftPaint.setTextSize(100f);
            leftPaint.setTextAlign(Paint.Align.LEFT);

            rightPaint.setAntiAlias(true);
            rightPaint.setColor(Color.WHITE);
            rightPaint.setTextSize(100f);
            rightPaint.setTextAlign(Paint.Align.RIGHT);
        }
        catch(Exception e){
            AppLog.warningWithException(getClass().getName(),
                    "Could not set font",e );
        }
        PaintCache.getInstance().addPaint(leftPaint);
        PaintCache.getInstance().addPaint(rightPaint);
    }

    private void layoutText(boolean resize, boolean reposition) {
        int leftLen = (leftText==null)?0:leftText.length(),
                rightLen = (rightText==null)?0:rightText.length();
        if( resize ) {
            // Both sides end at the smaller fitted size, capped at 100: if left fits 40 and right
            // fits 32, both get 32; if both strings are empty, the size becomes 100.
            float min = 100;
            if( leftLen > 0 ) {
                // The left box runs from the left anchor to the right anchor, with a height of 99%
                // of the line; the fitted size is read back from the paint afterwards.
                FrequencyMath.fitTextSize(new Rect(
                            (int) leftAnchor.x, (int) layout.offsetY,
                            (int) rightAnchor.x, (int) (layout.offsetY +
                                    (lineHeight * 0.99f))),
                            leftText, leftPaint, 0.9f);
                min = Math.min(leftPaint.getTextSize(),min);
            }
            if( rightLen > 0 ) {
                // The right box runs from the right anchor to 97.5% of the width.
                FrequencyMath.fitTextSize(new Rect(
                        (int)rightAnchor.x, (int) layout.offsetY,
                        (int)(layout.offsetX + (width*0.975f)),
                        (int) (layout.offsetY + (lineHeight*0.99f))
                ), rightText, rightPaint, 0.9f);
                min = Math.min(rightPaint.getTextSize(),min);
            }
            leftPaint.setTextSize(min);
            rightPaint.setTextSize(min);
        }
        if( resize || reposition ) {
            // Only one side is handled per call: when both are dirty, the left text sets the
            // baseline and rightDirty stays set, so the next draw lays out again from the right
            // text.
            if (leftDirty) {
                if(leftLen>0) {
                    leftPaint.getTextBounds(leftText, 0, leftText.length(), textBounds);
                    // Centers the text vertically: line height 40 and text height 20 give a
                    // relative y of 30; the halving is integer division.
                    baseline.setRelativeY(textBounds.height() + (
                            (lineHeight - textBounds.height()) / 2));
                }
                // Cleared even for empty text, which keeps the previous baseline.
                leftDirty = false;
            } else if (rightDirty) {
                if(rightLen>0) {
                    rightPaint.getTextBounds(rightText,0,rightText.length(),textBounds);
                    baseline.setRelativeY(textBounds.height() + ((
                            lineHeight-textBounds.height())/2));
                }
                rightDirty = false;
            }
        }
    }

    @Override
    public void destroy() {
        // updateCoords and the setters turn these back into empty strings.
        leftText = null;
        rightText = null;
    }

    @Override
    public void draw(Canvas canvas, long now) {
        try {
            if (leftDirty || rightDirty) layoutText(!sizeLocked, true);
            // When the theme color is fixed, it replaces the paint color only for this drawText,
            // and the saved color is restored afterwards.
            int restore = leftPaint.getColor();
            if( ! theme.mFrequencyColorDynamic )
                leftPaint.setColor(theme.mFrequencyColorInt);
            if(leftText.length()>0) {
                leftPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(leftText, leftAnchor.x + 1, baseline.y, leftPaint);
            }
            leftPaint.setColor(restore);
            restore = rightPaint.getColor();
            if( ! theme.mFrequencyColorDynamic )
                rightPaint.setColor(theme.mFrequencyColorInt);
            if(rightText.length()>0) {
                rightPaint.setTextAlign(Paint.Align.RIGHT);
                // Drawn right-aligned 1 pixel short of offsetX plus width, while the left text
                // starts 1 pixel past its anchor.
                canvas.drawText(rightText, layout.offsetX + width - 1, baseline.y, rightPaint);
            }
            rightPaint.setColor(restore);
        }
        catch(Exception e){
            AppLog.errorWithThrowable(this.getClass().getName(),
                    "Error "+e.toString()+" while drawing!", e);
        }
    }

    private int lastSampleIndex;

    @Override
    public void init(DspParams cfg, Context context) {
        initPaints(context);
    }

    @Override
    public void update(long time) {
        int currentSampleIndex = PaintCache.defaultColor;
        if (currentSampleIndex != lastSampleIndex) {
            lastSampleIndex = currentSampleIndex;
        }
    }

    @Override
    public boolean updateCoords(Bounds coords, Dimensions dimensions, long time) {
        super.updateCoords(coords,dimensions,time);
        lineHeight = dimensions.height;
        width = dimensions.width;
        layout.shiftOffset(coords.left, coords.top);
        // Anchors at 2.5% and 75% of the width: width 200 gives 5 and 150.
        leftAnchor.setRelativeX(width*0.025f);
        rightAnchor.setRelativeX(width*0.75f);
        // Both sides are marked dirty so the baseline is recomputed for the new box; with the size
        // locked, draw repositions the text without resizing it.
        rightDirty = true;
        leftDirty = true;
        if(leftText==null) leftText = "";
        if(rightText==null) rightText = "";
        if(!sizeLocked)
            layoutText(true, true);
        return true;
    }

    @Override
    public boolean onTouch(float deltaX, float deltaY, MotionEvent event) {
        return false;
    }

    public void relayout() {
        // Resizes even when the size is locked, since it passes true directly.
        layoutText(true,true);
    }

    public void setSizeLocked(boolean sizeLocked) {
        this.sizeLocked = sizeLocked;
    }

    public void setLeftText(String text) {
        this.leftText = (text==null)?"":text;
        leftDirty = true;
    }

    public void setRightText(String text) {
        this.rightText = (text==null)?"":text;
        rightDirty = true;
    }

    public void setTypeface(Typeface typeface) {
        // Does not mark either side dirty, so the text is not refit until the next layout.
        leftPaint.setTypeface(typeface);
        rightPaint.setTypeface(typeface);
    }
}
