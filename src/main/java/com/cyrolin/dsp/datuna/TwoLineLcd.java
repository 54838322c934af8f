/*
 * A view that draws two strings in white over its image content. It sizes the font and baselines
 * from the view height and recomputes them only when the measured size changes.
 */
package com.cyrolin.dsp.datuna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A view that draws two lines of text.
 */
public class TwoLineLcd extends ImageView{

    private Paint paint;

    private String line1 = "Line1";
    private String line2 = "Line2";
    private int line1Y = 0;
    private int line2Y = 0;
    /**
     * Both start at zero, so the first draw at any non-zero size computes the layout; until then
     * the text size is the 32 set in initPaint.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    public TwoLineLcd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public TwoLineLcd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TwoLineLcd(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(32);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        if (w != lastWidth || h != lastHeight) {
            // As the size changed, re-calculate the y for the lines.
            lastWidth = w;
            lastHeight = h;
            // For a height of 120, h2 is 30 and th is 40. The font becomes 40 and the baselines
            // fall at 50 and 110: a quarter and three quarters of the height, each moved down by
            // half the font size.
            double h2 = (double) getHeight() / 4f;
           // Font is one third of the height of each row.
            double th = (double)getHeight() / 3f;
            paint.setTextSize((int)Math.round(th));
            line1Y = (int)Math.round(h2 + th / 2);
            line2Y = (int)Math.round(3 * h2 + th / 2);
        }

        // Draw the lines.
        canvas.drawText(line1, 10, line1Y, paint);
        canvas.drawText(line2, 10, line2Y, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(int line, String content) {
        if (line == 0) line1 = content;
        else line2 = content;
        this.invalidate();
    }
}
