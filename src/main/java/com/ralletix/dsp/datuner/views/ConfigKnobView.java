/*
 * Rotary knob view that turns touch drags into a rotation in radians and draws a scaled dot on a
 * circle at that angle. handleTouch records the angle at ACTION_DOWN, adds the wrapped change in
 * touch angle on each move or up, restores the starting rotation on cancel or outside, and passes
 * the result to setRotation, which clamps it to the range set by setRange and schedules a redraw.
 * onDraw rebuilds the dot bitmap and geometry when the measured size changes, then places the dot
 * at the rotation reduced to one turn. handleTouch, onDraw and setRotation(double) share these
 * fields and synchronize on the view itself.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.FrequencyMath;
import com.cyrolin.dsp.datuna.R;

public class ConfigKnobView extends AppCompatImageView
{
    /**
     * Current rotation in radians, clamped by setRotation; with a range wider than one turn it can
     * exceed 2π, for example 3π after one and a half turns.
     */
    double rotation = 0.0;
    /**
     * Rotation last used to place the dot; onDraw compares it with rotation to skip recomputing
     * the bounds.
     */
    double lastRotation = 0.0;
    /**
     * Rotation saved at ACTION_DOWN and restored on cancel or outside.
     */
    double rotationAtDown = 0.0;
    /**
     * Touch angle from the previous event, between -π and π as atan2 returns it.
     */
    double lastAngle = 0.0;
    /**
     * Uptime in milliseconds of the previous sample used for velocity; 0 means there is no earlier
     * sample.
     */
    long lastTouchTime = 0;

    private int cachedWidth = 0;
    private int cachedHeight = 0;

    private BitmapDrawable dotDrawable;
    private double dotRadius = 0.0;
    private double radius ;
    private double centerX = 0.0;
    private double centerY = 0.0;
    /**
     * Edges as getLeft, getRight, getTop and getBottom reported at the last size change; angleAt
     * ignores touch points outside them.
     */
    private int viewLeft = 0;
    private int viewRight = 0;
    private int viewBottom = 0;
    private int viewTop = 0;

    private double minRotation = 0;
    private double maxRotation = 2.0 * Math.PI;

    /**
     * Multiplier for fast drags; a value of 1 or less turns the speed-up off.
     */
    private double throttle = 1.0f;
    
    private void initPaint(Context context)
    {
        new Paint().setAntiAlias(true);
    }

    public ConfigKnobView(Context context) {
        super(context);
        initPaint(context);
    }

    public ConfigKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ConfigKnobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    /**
     * Returns the atan2 angle of the point around the center, from -π to π, where 0 points right
     * and positive angles turn clockwise on screen because y grows downward; points outside the
     * stored edges give 0.
     */
    public double angleAt(float x, float y)
    {
        double angle = 0;

        if ((x >= viewLeft) && (x < viewRight) &&
            (y >= viewTop)  && (y < viewBottom))
        {
            double rx = (double)x - centerX;
            double ry = (double)y - centerY;
            angle = Math.atan2(ry, rx);
        }

        return angle;
    }

    public double currentRotation()
    {
        return rotation;
    }
    
    public void handleTouch(MotionEvent event)
    {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        long now = SystemClock.uptimeMillis();

        boolean changed = false;
        synchronized (this) {
            double newRotation = rotation;

            if (action == MotionEvent.ACTION_MOVE ||
                    action == MotionEvent.ACTION_UP) {
                double angle = angleAt(x, y);
                // Wraps the change into -π to π so that crossing the atan2 seam takes the short
                // way: going from 3.0 to -3.0 gives -6.0, which becomes about 0.28.
                double deltaAngle = angle - lastAngle;
                if (deltaAngle < 0) {
                    if (deltaAngle <= -Math.PI) {
                        deltaAngle += 2.0 * Math.PI;
                    }
                } else if (deltaAngle >= Math.PI) {
                    deltaAngle -= 2.0 * Math.PI;
                }

                double throttleToUse = 1.0;
                // The boost applies only when throttle is above 1 and an earlier sample exists;
                // ACTION_UP clears the sample so the next gesture starts without one, and a real
                // time of 0 is stored as 1 to keep that meaning.
                if (throttle > 1.0 && lastTouchTime != 0) {
                    long deltaTimeMillis = now - lastTouchTime;

                    if (action == MotionEvent.ACTION_UP) {
                        lastTouchTime = 0;
                    } else {
                        lastTouchTime = now;
                        if (lastTouchTime == 0) {
                            lastTouchTime = 1;
                        }
                    }

                    // Radians per second: a change of 0.1 over 20 ms gives 5, which is past about
                    // π and so uses the full throttle.
                    float velocity = (float) deltaAngle / (deltaTimeMillis / 1000.0f);

                    if (Math.abs(velocity) > 3.14) {
                        // It's fast, so speed it up even more
                        throttleToUse = throttle;
                    }
                }

                // Starts from the already clamped rotation, so turning further past a limit is
                // lost rather than stored.
                newRotation += deltaAngle * throttleToUse;
                lastAngle = angle;
                changed = true;
            } else if (action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_OUTSIDE) {
                // Cancel or outside undoes the whole gesture by returning to the rotation saved at
                // down.
                newRotation = rotationAtDown;
                changed = true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                rotationAtDown = newRotation;
                lastAngle = angleAt(x, y);
                lastTouchTime = now;
            }

            // Runs for every action, so other actions reapply the current rotation unchanged.
            setRotation(newRotation);
        }
        if (changed) {
            invalidate();
        }
    }

    public double getRotationScaled()
    {
        // Converts radians to turns: 4π gives 2.0.
        return rotation * (1.0 / (2.0 * Math.PI));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        boolean rotationChanged = false;

        synchronized (this) {

            // Rebuilds when the size changes or no dot exists yet, which covers the first draw and
            // any earlier decode failure.
            if ((width != cachedWidth ||
                    height != cachedHeight) || dotDrawable == null) {
                this.cachedWidth = width;
                this.cachedHeight = height;

                viewLeft = this.getLeft();
                viewRight = this.getRight();
                viewBottom = this.getBottom();
                viewTop = this.getTop();

                // Halves use integer division: a width of 101 puts the center 50 pixels right of
                // the left edge.
                centerX = (double) viewLeft + (double) (this.getWidth() / 2);
                centerY = (double) viewTop + (double) (this.getHeight() / 2);

                // only use the smaller of the two dimensions
                double adjustedRadius = (double) Math.min((float) this.getWidth() / 2,
                        (float) this.getHeight() / 2);

                // Both radii are fixed fractions of half the smaller side: a 200 by 300 view gives
                // 100, so the dot radius is 7.5 and the orbit radius 57.
                dotRadius = 0.075 * adjustedRadius;
                radius = 0.57 * adjustedRadius;

                try {
                    Resources res = this.getContext().getResources();
                    final BitmapDrawable previousDot = dotDrawable;
                    // Cleared first so that a failure leaves no dot rather than one sized for the
                    // old dimensions, and the next draw tries again.
                    dotDrawable = null;
                    final Bitmap smallDotOriginal = BitmapFactory.decodeResource(res, R.drawable.smalldot);
                    if (smallDotOriginal != null) {
                        final Bitmap smallDotScaled = Bitmap.createScaledBitmap(smallDotOriginal,
                                (int)Math.round(2.0 * dotRadius),
                                (int)Math.round(2.0 * dotRadius),
                                false);
                        if (smallDotScaled != null) {
                            // The previous scaled bitmap is recycled only once a replacement
                            // exists.
                            if (previousDot != null) {
                                Bitmap dotScaledToDiscard = previousDot.getBitmap();
                                if (dotScaledToDiscard != null) {
                                    dotScaledToDiscard.recycle();
                                }
                            }
                            dotDrawable = new BitmapDrawable(smallDotScaled);
                        }
                        smallDotOriginal.recycle();
                    }
                } catch (Exception ex) {
                    AppLog.errorWithThrowable(this.getClass().getName(), "Caught exception while creating small dot", ex);
                }

                // Forces the dot bounds to be recomputed for the new geometry even when the
                // rotation has not changed.
                rotationChanged = true;
            }

            if (rotationChanged || (lastRotation != rotation)) {
                lastRotation = rotation;

                // Only the drawn position is reduced to one turn; rotation itself keeps its full
                // value.
                double modRotation = FrequencyMath.mod(rotation, (2.0 * Math.PI));

                // An angle of 0 puts the dot right of the center and π/2 below it, matching
                // angleAt's orientation.
                double xPos = centerX + radius * Math.cos(modRotation);
                double yPos = centerY + radius * Math.sin(modRotation);

                if (dotDrawable != null) {
                    dotDrawable.setBounds((int) (xPos - dotRadius),
                            (int) (yPos - dotRadius),
                            (int) (xPos + dotRadius),
                            (int) (yPos + dotRadius));
                }
            }
        }
        if (dotDrawable != null) {
            dotDrawable.draw(canvas);
        }

        return;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Takes turns, not radians: setRange(0, 1.5) allows 0 to 3π. The current rotation is not
     * clamped again until the next setRotation call.
     */
    public void setRange(double minTurns, double maxTurns)
    {
        minRotation = minTurns * Math.PI * 2.0;
        maxRotation = maxTurns * Math.PI * 2.0;
    }

    public void setRotation(double radians)
    {
        // Clamp to the configured range
        synchronized (this) {
            rotation = Math.max(minRotation, radians);
            rotation = Math.min(maxRotation, rotation);
            invalidate();
        }
    }

    public void setRotationScaled(double rot)
    {
        // Takes turns: 0.25 becomes π/2.
        setRotation(rot * Math.PI * 2.0);
    }

    public void setThrottle(double throttle)
    {
        this.throttle = throttle;
    }

    /**
     * An int argument selects this degree overload: setRotation(90) means 90 degrees,
     * setRotation(90.0) means 90 radians, and a float argument resolves to View.setRotation(float)
     * instead.
     */
    public void setRotation(int degrees)
    {
        setRotation(degrees * (Math.PI / 180.0));
    }

    /**
     * Jumps straight to the angle of the point, with no wrapping or gesture state; points outside
     * the stored edges are ignored.
     */
    public void setRotation(float x, float y)
    {
        if ((x >= viewLeft) && (x < viewRight) &&
                (y >= viewTop)  && (y < viewBottom))
        {
            double rx = (double)x - centerX;
            double ry = (double)y - centerY;
            double angle = Math.atan2(ry, rx);
            setRotation(angle);
        }
    }
}
