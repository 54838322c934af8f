/*
 * Turns touch drags into a knob angle and draws a small dot on a circular track at that angle over
 * the image. handleTouch converts each touch point to an angle around the view center, adds the
 * wrapped change since the previous event to the stored angle, and passes the result to
 * setRotation, which clamps it to the setRange limits and invalidates. onDraw rebuilds the
 * geometry and the scaled dot bitmap when the size changes, then places the dot. Touch handling,
 * setters and drawing share these fields under the view's own lock, and touch angles need the
 * bounds that only onDraw sets.
 */
package com.cyrolin.dsp.datuna;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyrolin.dsp.core.AngleUtils;
import com.cyrolin.dsp.core.Reporter;

public class ConfigKnobView extends ImageView {
	private BitmapDrawable knobDot;
    
	/**
	 * Knob position in radians; it is never wrapped, so several turns accumulate (3π is one and a
	 * half turns), and setRotation keeps it within minAngle..maxAngle.
	 */
	double angle = 0;
	// holds the last rotation value that was actually drawn (for 
	// efficiently deciding whether we need to redraw the dot)
    double lastDrawnAngle = 0;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private double dotRadius = 0;
	private double trackRadius;
	private double centerX = 0;
	private double centerY = 0;
    private int boundLeft = 0;
    private int boundRight = 0;
    private int boundBottom = 0;
    private int boundTop = 0;
    private double minAngle = 0;
    private double maxAngle = 2 * Math.PI;
    private double throttle = 1.0;
    
	// passed-through constructors
	public ConfigKnobView(Context context) {
		super(context);
		initPaint();
	}
	public ConfigKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	public ConfigKnobView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initPaint();
	}

    /**
     * Gives the atan2 angle of the point around the center, in -π..π, or 0 when the point is
     * outside the stored bounds; before the first onDraw all bounds are 0, so every point gives 0.
     */
    private double angleAt(float x, float y) {
        double angle = 0;
        if (x >= boundLeft && x < boundRight && y >= boundTop && y < boundBottom) {
            angle = Math.atan2(y - centerY, x - centerX);
        }
        return angle;
    }

	private static void initPaint() {
		Paint highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
	}

	public final double getAngle()
	{
		return angle;
	}

	double angleAtDown = 0;
	double lastTouchAngle = 0;
    long lastEventTime = 0;
	public final void handleTouch(MotionEvent motion) 
	{
		boolean needToInvalidate = false;
	    int action = motion.getAction();
	    float x = motion.getX();
	    float y = motion.getY();
	    long eventTime = android.os.SystemClock.uptimeMillis();
	    synchronized (this)
	    {
	    	double newAngle = angle;
		    switch (action) {
		    case MotionEvent.ACTION_DOWN:
		    	// Touch-down only records the starting state; later events move the knob by the
		    	// change from here instead of jumping to the touched angle.
		    	newAngle = angleAtDown = angle;
		    	lastTouchAngle = angleAt(x, y);
		    	lastEventTime = eventTime;
		    	break;
		    case MotionEvent.ACTION_CANCEL:
		    case MotionEvent.ACTION_OUTSIDE:
		    	newAngle = angleAtDown;
		    	needToInvalidate = true;
		    	break;
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_MOVE:
		    	double touchAngle = angleAt(x, y);
		    	double angleDiff = touchAngle - lastTouchAngle; // angleDiff gets normalized below
		    	// check for crossing the negative x-axis and do an extra turn
		    	if (angleDiff < 0)
		    	{
		    		// Two atan2 values differ by less than 2π, so one correction brings the step
		    		// into -π..π; moving from 3.0 to -3.0 gives -6.0, which becomes about 0.28
		    		// instead of almost a full turn back.
		    		if (angleDiff <= -Math.PI)
		    		{
		    			// wrapped around the +/- PI line from negative to positive
		    			angleDiff += 2*Math.PI;
		    		}
		    	}
		    	else if (angleDiff >= Math.PI)
		    	{
		    		// wrapped the long way around the +/- PI line
		    		angleDiff -= 2*Math.PI;
		    	}
		    	double scale = 1.0;
		    	if (throttle > 1.0 && lastEventTime != 0) {
		    	    // Speed is the step divided by the seconds since the previous event; 0.1 rad
		    	    // over 20 ms is 5 rad/s, above 3.14, so the step is multiplied by throttle. A
		    	    // zero interval gives an infinite speed and also takes the scaled path.
		    	    long deltaTime = eventTime - lastEventTime;
		    	    // Lifting the finger clears the timestamp so the next gesture starts untimed;
		    	    // during a drag 1 replaces 0 so the stored time never reads as no earlier
		    	    // event.
		    	    if (action == MotionEvent.ACTION_UP) {
		    	        lastEventTime = 0;
                    } else {
                        lastEventTime = eventTime;
                        if (lastEventTime == 0) {
                            lastEventTime = 1;
                        }
                    }
		    	    double velocity = ((float) angleDiff) / (((float) deltaTime) / 1000.0f);
                    if (Math.abs(velocity) > 3.14) {
                        // on fast turns, throttle the knob sensitivity 
                        scale = throttle;
                    }
		    	}
		    	newAngle = angle + scale * angleDiff;
		    	lastTouchAngle = touchAngle;
		    	needToInvalidate = true;
		        break;
		    }
	    	// setRotation takes the same lock again, which synchronized allows because it is
	    	// reentrant; on touch-down it just stores the unchanged angle.
	    	setRotation(newAngle);
		}
	    if (needToInvalidate) {
	    	invalidate();
	    }
	}

	public final double getTurns()
	{
		// Angle in whole turns; an angle of 3π returns 1.5.
		return angle * (1 / (2.0 * Math.PI));
	}	
	
	@Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	boolean needToRedrawDot = false;
    	int newWidth = getMeasuredWidth();
    	int newHeight = getMeasuredHeight();
    	
	    synchronized(this)
	    {
	    	// Geometry and the bitmap are rebuilt only on a size change or while no dot exists, so
	    	// a failed decode is retried on every draw.
	    	if (newWidth != lastWidth || newHeight != lastHeight || knobDot == null)
	    	{
	    		needToRedrawDot = true;
	    		lastWidth = newWidth;
	    		lastHeight = newHeight;

	    		// calculate all the geometry stuff
                boundLeft = 0;
                boundRight = getWidth();
                boundBottom = getHeight();
                boundTop = 0;
	    		// The center is rounded down by integer division while the radii use exact halves;
	    		// a 200 by 300 view has minHalf 100, a dot radius of 7.5, a track radius of 57 and
	    		// a 15 by 15 bitmap.
	    		centerX = boundLeft + getWidth() / 2;
	    		centerY = boundTop + getHeight() / 2;
                double halfWidth = getWidth() / 2.0;
                double minHalf = Math.min(getHeight() / 2.0f, halfWidth);
	    		dotRadius = 0.075 * minHalf;
                trackRadius = 0.57 * minHalf;
    			try {
					Resources resources = this.getContext().getResources();
					BitmapDrawable oldDot = knobDot;
					// The old bitmap is recycled only once a scaled replacement exists; if
					// decoding or scaling yields null, knobDot stays null and nothing is drawn.
					knobDot = null;
                    Bitmap originalBitmap = BitmapFactory.decodeResource(resources, R.drawable.smalldot);
                    if (originalBitmap != null)
                    {
                        // scale
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                originalBitmap,
                                (int)Math.round(2 * dotRadius),
                                (int)Math.round(2 * dotRadius), false);
                        if (scaledBitmap != null)
                        {
                            // It worked.  Get it, then lose any previous ones
                            if (oldDot != null)
                            {
                                Bitmap oldBmap = oldDot.getBitmap();
                                if (oldBmap != null)
                                    oldBmap.recycle();
                            }
                            knobDot = new BitmapDrawable(scaledBitmap);
                        }
                        originalBitmap.recycle();
                    }
    			} catch (Exception e) {
    				Reporter.logException(getClass().getName(), "Caught exception while creating small dot", e);
    			}
	    	}
	    	
	    	// Update location
	    	if (knobDot != null && (needToRedrawDot || lastDrawnAngle != angle))
	    	{
	    		lastDrawnAngle = angle;
	    		double drawAngle = AngleUtils.wrap(angle);
		    	double dotCenterX = centerX + trackRadius * Math.cos(drawAngle);;
		    	double dotCenterY = centerY + trackRadius * Math.sin(drawAngle);
   		    	knobDot.setBounds (
   		    	        (int) (dotCenterX - dotRadius),
   		    	        (int) (dotCenterY - dotRadius),
   		    	        (int) (dotCenterX + dotRadius),
   		    	        (int) (dotCenterY + dotRadius));
	    	}
    	}

	    if (knobDot != null) {
	        knobDot.draw(canvas);
	    }
    }
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}	
	
	/**
	 * Takes limits in turns and stores radians, so setRange(-1, 2) allows -2π to 4π; the current
	 * angle is not clamped until the next setRotation.
	 */
	public void setRange (double min, double max)
	{
	    minAngle = min * 2 * 3.141592653589793;
	    maxAngle = max * 2 * 3.141592653589793;
	}
	
	public void setRotation (double rotation)
	{
	    synchronized(this)
	    {
	        angle = Math.max(minAngle, rotation);
	        angle = Math.min(maxAngle, angle);
	        invalidate();
	    }
	}

	/**
	 * Sets the knob straight to the angle of a point; points outside the bounds, including every
	 * point before the first draw, are ignored.
	 */
	public void setRotation (float x, float y)
	{
        if (x >= boundLeft && x < boundRight && y >= boundTop && y < boundBottom) {
            setRotation(Math.atan2(y - centerY, x - centerX));
        }
	}
	
	public void setRotation (int degrees)
	{
		setRotation(degrees * (Math.PI / 180));
	}
	
	public void setRotationScaled (double scaledRotation)
	{
		setRotation(scaledRotation * 2 * Math.PI);
	}

    public void setThrottle(double throttle) {
        this.throttle = throttle;
    }

}
