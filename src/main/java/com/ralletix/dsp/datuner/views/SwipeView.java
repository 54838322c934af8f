/*
 * Base view for picking one integer value from 0 to valuesCount - 1 by dragging, flinging or
 * tapping; subclasses draw each item and the indicator. value is the chosen integer. position is
 * the float index shown at the centre, which drags set directly and a ValueAnimator moves
 * smoothly. A GestureDetector turns touches into value changes. When it does not handle an up
 * event, onTouchEvent snaps to the nearest value. All gesture math is scaled by valueDistance, the
 * pixel spacing between neighboring items.
 */
package com.ralletix.dsp.datuner.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

public abstract class SwipeView extends View {
    protected interface OnValueChangeListener {
        void onValueChanged(int newValue);
    }

    /**
     * setValue always clamps this to 0 to valuesCount - 1.
     */
    private int value;
    /**
     * The float index drawn at the centre; it starts at value's default of 0, since field
     * initializers run in order.
     */
    private float position = value;

    /**
     * The value of position when the finger went down; drag and fling offsets are measured from
     * it.
     */
    private float anchor;
    private int valuesCount = 1;
    private int tapIncrement = 1;
    /**
     * Pixels between adjacent items; with the default of 1, each pixel of drag moves one whole
     * value.
     */
    private float valueDistance = 1f;
    private int orientation = LinearLayout.HORIZONTAL;

    private ValueAnimator animator;
    private GestureDetector gestureDetector;
    private OnValueChangeListener listener;

    // region Constructors
    public SwipeView(Context context) {
        super(context);
        setupGestureDetector();
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    public SwipeView(Context context, AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);
        setupGestureDetector();
    }
    // endregion


    protected void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        listener = null;
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            /** @noinspection SuspiciousNameCombination*/
            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
                // Velocity in px/s is divided by 10 and then by valueDistance to get values: with
                // anchor 3, velocityX -2000 and valueDistance 50, the target is 3 - (-200 / 50) =
                // 7, then clamped to valuesCount - 1.
                float distance = orientation == LinearLayout.HORIZONTAL ? velocityX : velocityY;
                float position = anchor - ((distance / 10f) / valueDistance);
                position = Math.max(0, Math.min(valuesCount - 1, position));

                // If the drag already moved value to one side of anchor and the fling target lies
                // back on the other side of value, it returns false; onTouchEvent then snaps to
                // the nearest value, because the fling arrives with ACTION_UP.
                if ((value > anchor && position < value) || (value < anchor && position > value))
                    return false;

                setValue(Math.round(position), true);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true keeps the detector sending scroll, fling and tap events for this
                // gesture.
                anchor = position;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
                // Uses the total move from the down event, not the step distanceX: with anchor 2,
                // a 100 px drag to the right and valueDistance 50, position becomes 2 - 2 = 0.
                float distance = orientation == LinearLayout.HORIZONTAL ? moveEvent.getX() - downEvent.getX() : moveEvent.getY() - downEvent.getY();
                float position = anchor - (distance / valueDistance);
                position = Math.max(0, Math.min(valuesCount - 1, position));

                // setValue sets position to the rounded value first; the next line overwrites it
                // with the unrounded value, so the drawing follows the finger while value snaps.
                setValue(Math.round(position), false);

                SwipeView.this.position = position;
                postInvalidate();

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap before the centre decrements by tapIncrement; a tap at or after the
                // centre, or at exactly 0, increments; setValue clamps the result.
                float pos = (orientation == LinearLayout.HORIZONTAL ? SwipeView.this.getWidth() : SwipeView.this.getHeight()) / 2f;
                float eventPos = orientation == LinearLayout.HORIZONTAL ? e.getX() : e.getY();

                if (0 < eventPos && eventPos < pos)
                    setValue(value - tapIncrement, true);
                else
                    setValue(value + tapIncrement, true);

                return true;
            }
        });
    }

    private void animateTo(float position) {
        if (animator != null)
            animator.cancel();

        // Starts from the position currently drawn, so an interrupted animation carries on from
        // where it stopped.
        animator = ValueAnimator.ofFloat(this.position, position);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    private void onAnimationUpdate(ValueAnimator valueAnimator) {
        position = (float)valueAnimator.getAnimatedValue();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        float total = orientation == LinearLayout.HORIZONTAL ? width : height;
        // Items within a quarter of the length of the centre are drawn at full intensity; beyond
        // that they fade linearly to 0 at the edge.
        float relative = total / 4f;

        for (int i = 0; valuesCount > i; i++) {
            float p;

            if (orientation == LinearLayout.HORIZONTAL) {
                // Item i is centred when i equals position, and each index step is valueDistance
                // pixels: with width 400, position 2 and spacing 50, item 3 is drawn at 250.
                p = (total / 2f) - (position - i) * valueDistance;

                // An item within half a step of position is drawn as the current value.
                if (Math.abs(position - i) < 0.5)
                    drawItem(canvas, p, height / 2f, i, true, 1f);
                else {
                    float d = Math.abs((total / 2f) - p);

                    if (d <= relative)
                        drawItem(canvas, p, height / 2f, i, false, 1f);
                    else
                        drawItem(canvas, p, height / 2f, i, false, 1f - Math.min(1f, ((d - relative) / ((total / 2f) - relative))));
                }
            } else {
                p = (height / 2f) - (position - i) * valueDistance;

                if (Math.abs(position - i) < 0.5)
                    drawItem(canvas, width / 2f, p, i, true, 1f);
                else {
                    float d = Math.abs((height / 2f) - p);

                    if (d <= relative)
                        drawItem(canvas, width / 2f, p, i, false, 1f);
                    else
                        drawItem(canvas, width / 2f, p, i, false, 1f - Math.min(1f, ((d - relative) / ((total / 2f) - relative))));
                }
            }
        }

        drawIndicator(canvas, position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector does not handle an up, as at the end of a drag with no fling, the view
        // animates to the nearest whole value.
        boolean tmp = gestureDetector.onTouchEvent(event);
        if(!tmp && event.getAction()==MotionEvent.ACTION_UP)
        { setValue(Math.round(position), true);
          tmp=true;
        }
        return tmp;
    }

    protected abstract void drawItem(Canvas canvas, float x, float y, int index, boolean isValue, float intensity);
    protected abstract void drawIndicator(Canvas canvas, float position);

    protected int getValue() { return value; }

    protected void setIncrementOnTap(int increment) { tapIncrement = increment; }
    protected void setListener(OnValueChangeListener listener) { this.listener = listener; }
    protected void setOrientation(int orientation) { this.orientation = orientation; }
    protected void setValue(int value, boolean animated) {
        // The listener is called on every call, even if the value is the same; onScroll calls this
        // on each move, so a drag reports many times.
        this.value = Math.max(0, Math.min(valuesCount - 1, value));

        if (listener != null)
            listener.onValueChanged(this.value);

        if (animated)
            animateTo(this.value);
        else {
            if (animator != null)
                animator.cancel();
            position = this.value;
            postInvalidate();
        }
    }
    protected void setValueDistance(float distance) { valueDistance = distance; }
    /**
     * Changing the count does not clamp the current value again; the next setValue does.
     */
    protected void setValuesCount(int count) { valuesCount = count; }
}
