/*
 * Draws two lines of white text over the view's image, each starting 10 px from the left. The text
 * size and the two baselines come from the view height. They are worked out again only when the
 * measured size changes, and setText picks which line to replace.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws two lines of text on top of its image.
 */
public class TwoLineLcd extends AppCompatImageView {

    /**
     * The size the text metrics were last worked out for; starting at 0 means the first draw at a
     * non-zero size computes them.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private String line1 = "Line1";
    private String line2 = "Line2";
    private Paint paint;
    private int line1Baseline = 0;
    private int line2Baseline = 0;

    public TwoLineLcd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TwoLineLcd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public TwoLineLcd(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        // Size 32 applies only until the first onDraw works out a size from the height.
        paint.setTextSize(32);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Recompute text size and baselines only when the size has changed
        if (measuredWidth != lastWidth || measuredHeight != lastHeight) {
            lastWidth = measuredWidth;
            lastHeight = measuredHeight;

            // Example: a height of 120 gives row lines at 30 and 90 and a text size of 40, so the
            // baselines are 30 + 20 = 50 and 90 + 20 = 110.
            final double row1TextLineY = getHeight() / 4.0;
            final double row2TextLineY = 3.0 * getHeight() / 4.0;
            final double textHeight = ((float) getHeight()) / 3.0;
            paint.setTextSize((int) Math.round(textHeight));
            final double baseline = row1TextLineY + textHeight / 2.0;
            final double baseline2 = row2TextLineY + textHeight / 2.0;
            line1Baseline = (int) Math.round(baseline);
            line2Baseline = (int) Math.round(baseline2);
        }
        canvas.drawText(line1, 10, line1Baseline, paint);
        canvas.drawText(line2, 10, line2Baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(int n, String txt) {
        // Index 0 sets the first line; any other value, negatives included, sets the second.
        if (n == 0) {
            line1 = txt;
        } else {
            line2 = txt;
        }
        // invalidate must be called on the UI thread; it schedules onDraw so the new text is
        // shown.
        invalidate();
    }
}
