/*
 * Tempo picker built on SwipeView: the inherited index range 0..380 is shifted by 20 to give
 * tempos from 20 to 400. Each constructor runs setupGestureDetector, which configures the shared
 * Paint, the sizes and the range. SwipeView then calls drawItem for every tick and drawIndicator
 * for the centred readout. Index changes come back through the inherited listener and are passed
 * on, plus 20, to the TempoChangeListener.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.Theme;

public class MetronomeTempoView extends SwipeView {
    /**
     * Outside the editor this and accentColor stay 0, which is fully transparent, until setTheme
     * supplies theme colours.
     */
    private int beatColor;
    private int accentColor;
    private int textColor;
    private Paint paint;
    private float tickWidth;
    private float cornerRadius;
    /**
     * Centred rounded box behind the tempo text, rebuilt by updateBounds from the measured size.
     */
    private RectF bounds;

    private TempoChangeListener tempoListener;

    public MetronomeTempoView(Context context) {
        super(context);
        setupGestureDetector();
    }

    private void setupGestureDetector() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        float tickDistance = FileUtils.dpToPx(14, getContext());
        tickWidth = FileUtils.dpToPx(4, getContext());
        cornerRadius = FileUtils.dpToPx(4, getContext());
        updateBounds();

        textColor = 0xFFFFFFFF;

        // The cast selects the inherited SwipeView overload, so index changes reach notifyListener
        // instead of replacing tempoListener.
        setListener((SwipeView.OnValueChangeListener) (tempo) -> notifyListener(tempo));

        // 381 indices cover tempos 20 to 400 inclusive; index 100 below means tempo 120.
        setValuesCount(400 - 20 + 1);
        setIncrementOnTap(5);
        setValueDistance(tickDistance);
        setValue(100, false);

        // Just to see some previews in the Android Studio designer
        if (isInEditMode()) {
            beatColor = 0xFF7F7E7E;
            accentColor = 0xFF4CAF50;
        }
    }

    private void updateBounds() {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        // Example: a view 110 px tall gives 50 px text and a 115 by 60 px box. Before the first
        // layout the measured size is 0, so onLayout repeats this.
        float textSize = height / 2.2f;
        paint.setTextSize(textSize);
        float widthToMeasure = 2.3f * textSize;
        float heightToMeasure = textSize * 1.2f;

        bounds = new RectF(
                (width - widthToMeasure) / 2,
                (height - heightToMeasure) / 2,
                (width - widthToMeasure) / 2 + widthToMeasure,
                (height - heightToMeasure) / 2 + heightToMeasure);
    }

    private void notifyListener(int value) {
        if (tempoListener != null) {
            tempoListener.onTempoChanged(value + 20);
        }
    }

    private void applyTheme(Theme theme) {
        beatColor = theme.mMetronomeBeatColorInt;
        accentColor = theme.mMetronomeAccentColorInt;
    }

    @Override
    protected void drawIndicator(Canvas canvas, float offset) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        // The Paint is shared with drawItem, so each draw method sets its own stroke width and
        // colour first.
        paint.setStrokeWidth(1);
        paint.setColor(accentColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // Draw the tempo value
        float textSize = paint.getTextSize();
        paint.setColor(textColor);
        // The offset is rounded before display, so 99.6 shows 120; the baseline sits a third of
        // the text size below centre so the digits look vertically centred.
        canvas.drawText(
                String.valueOf(Math.round(offset) + 20),
                width / 2,
                height / 2 + textSize / 3, paint);
    }

    @Override
    protected void drawItem(Canvas canvas, float offset, float x, int index, boolean active, float visibility) {
        float height = getMeasuredHeight();

        paint.setStrokeWidth(tickWidth);
        if (active) {
            paint.setColor(accentColor);
        } else {
            // Inactive ticks keep the beat colour but fade with visibility; visibility 0.5 gives
            // alpha 128.
            paint.setColor(Color.argb(Math.round(255 * visibility), Color.red(beatColor), Color.green(beatColor), Color.blue(beatColor)));
        }

        // Inset by tickWidth at both ends so the round caps, which extend half a stroke width,
        // stay inside the view.
        canvas.drawLine(offset, tickWidth, offset, height - tickWidth, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds();
    }

    public void setListener(TempoChangeListener listener) {
        this.tempoListener = listener;
    }

    public int getTempo() {
        return getValue() + 20;
    }

    public void setTempo(int tempo, boolean animate) {
        // Out-of-range tempos are clamped, so 500 becomes 400, which is index 380.
        tempo = Math.max(20, Math.min(400, tempo));
        setValue(tempo - 20, animate);
    }

    public void setTheme(Theme theme) {
        applyTheme(theme);
        // postInvalidate schedules the redraw, so this can be called off the UI thread.
        postInvalidate();
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();
        // After this, no tempo callbacks are sent until setListener is called again.
        tempoListener = null;
    }

    public MetronomeTempoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    public MetronomeTempoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGestureDetector();
    }

    public interface TempoChangeListener {
        void onTempoChanged(int tempo);
    }
}
