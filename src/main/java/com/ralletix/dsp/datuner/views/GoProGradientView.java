/*
 * Fills the view with a solid background color and paints a vertical linear gradient inside a
 * region bounded below by a slanted line. setup stores the colors and slant geometry. Both setup
 * and onSizeChanged rebuild the clip path and shader from the current measured size, which onDraw
 * then uses. In the layout editor, onDraw feeds placeholder values from the XML flags into setup
 * and paints a solid color instead of the gradient.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.cyrolin.dsp.datuna.R;

public class GoProGradientView extends View {

    private Paint paint = new Paint();
    private Path clipPath = new Path();

    private int startColor;
    private int endColor;
    private int backgroundColor;

    private float slantX;
    private float startY;
    private float endY;

    private boolean darkMode;
    private boolean fullBleed;
    private boolean shortStop;

    public GoProGradientView(Context context) {
        this(context, null);
    }

    /**
     * Only this constructor reads the styled attributes. The three-argument constructor, when
     * called directly, leaves all three flags false.
     */
    public GoProGradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GoProGradientView, 0, 0);
        try {
            // Indices 0, 1, 2 must match the order of R.styleable.GoProGradientView. Recycling
            // sits in finally so it runs even if a read throws.
            darkMode = ta.getBoolean(0, false);
            shortStop = ta.getBoolean(2, false);
            fullBleed = ta.getBoolean(1, false);
        } finally {
            ta.recycle();
        }
    }

    public GoProGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In edit mode the values are recomputed on every draw from the measured size and the
        // darkMode, fullBleed and shortStop flags.
        if (isInEditMode()) {
            setup(
                    Color.parseColor(darkMode ? "#000000" : "#FFFFFF"),
                    Color.parseColor("#FFFFFF"),
                    Math.round(getMeasuredWidth() / 2f),
                    Math.round(getMeasuredWidth() / 2f),
                    Math.round(fullBleed ? getMeasuredHeight() : shortStop ? getMeasuredHeight() / 5f * 4 : getMeasuredHeight() / 3f * 2),
                    fullBleed ? getMeasuredHeight() : Math.round(getMeasuredHeight() / 5f * 4)
            );
        }

        // The whole view gets backgroundColor first, and the gradient is then drawn only within
        // clipPath. save and restore keep that clip from affecting later drawing.
        canvas.drawColor(backgroundColor);

        canvas.save();
        canvas.clipPath(clipPath);
        if (!isInEditMode()) {
            canvas.drawPaint(paint);
        }
        else {
            canvas.drawColor(startColor);
        }
        canvas.restore();
    }

    /**
     * The clip and shader are both computed from the measured width and height, so they must be
     * rebuilt whenever the size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateGradient();
    }

    /**
     * Equal start and end Y give a horizontal edge. dy is 0, so in float math the slope factor
     * becomes infinite and the offset x becomes 0.
     */
    public void setup(
            @ColorInt int startColor,
            @ColorInt int endColor,
            @ColorInt int backgroundColor,
            float slantX,
            float slantBottomY
    ) {
        setup(startColor, endColor, backgroundColor, slantX, slantBottomY, slantBottomY);
    }

    public void setup(
            @ColorInt int startColor,
            @ColorInt int endColor,
            @ColorInt int backgroundColor,
            float slantX,
            float slantStartY,
            float slantEndY
    ) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.backgroundColor = backgroundColor;
        this.slantX = slantX;
        this.startY = slantStartY;
        this.endY = slantEndY;

        updateGradient();
    }

    /**
     * Builds a quadrilateral from y 0 down to a line through (slantX, startY) with slope
     * -dy/slantX, extended w to each side. Example: w 1080, slantX 540, startY 1200 and endY 1300
     * give a 5.4 and x 200, so the edge runs from (-540, 1400) to (1620, 1000).
     */
    private void updateGradient() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        float centerX = w / 2f;
        float dy = endY - startY;
        float a = slantX / dy;
        float x = w / a;

        // Clip to the area above a slanted line through (slantX, startY)
        clipPath.reset();
        clipPath.moveTo(slantX - w, 0);
        clipPath.lineTo(slantX - w, startY + x);
        clipPath.lineTo(slantX + w, startY - x);
        clipPath.lineTo(slantX + w, 0);
        clipPath.close();

        // The gradient runs top to bottom along the vertical center line over the full height.
        // CLAMP keeps the end colors beyond its ends.
        Shader shader = new LinearGradient(
                centerX,
                0,
                centerX,
                h,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
        );
        paint.setShader(shader);
        paint.setDither(true);
    }
}
