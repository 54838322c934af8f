/*
 * Draws a horizontal error gauge: a -50 to +50 scale with tick marks and labels, a filled bar
 * running from the centre toward the value last given to setData, optional arrow tips and a thin
 * centre line. init must run before updateCoords, because updateCoords reads the context and text
 * paint that init sets up. updateCoords pre-renders the ticks and labels into two alpha-only
 * bitmaps and builds the arrow bitmaps. draw tints those masks with the paints. For 2 s after each
 * setData it shows the bar at full strength, then fades it over 500 ms. The paints are registered
 * with PaintCache, so a colour change there recolours them.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

import java.lang.ref.WeakReference;

public class ErrorBarView extends PanelWidget 
{
	/**
	 * Alpha-only masks the width of the scale: tick marks in the first, labels in the second; each
	 * takes its colour from the paint passed to drawBitmap.
	 */
	private Bitmap primaryBitmap;
	private Bitmap secondaryBitmap;
	
	private Paint highlightPaint;
	private Paint primaryPaint;
	private Paint textPaint;
	private Paint centerPaint;
	private float strokeWidth;
	/**
	 * Any value above zero draws the centre line at the errorValue position while the bar is
	 * animating.
	 */
	public static int centerLineEnabled = 1;
	private Bounds bounds2;
	
	/**
	 * Every point below comes from this tracker, which updateCoords gives the widget's top-left
	 * corner before setting the points relative to it.
	 */
	OffsetTracker factory = new OffsetTracker();
	double errorValue = 0;
	double targetValue = 0;
	double sampleValue = 0;
	/**
	 * Uptime of the last setData call; the 2000 ms hold and the 500 ms fade in draw are measured
	 * from it.
	 */
	private long lastUpdate;
	/**
	 * Set by setData and cleared by draw once the fade ends; the bar, centre line and arrows are
	 * drawn only while it is set.
	 */
	private boolean animating;
	private boolean dirty;
	private OffsetTracker.OffsetPoint originBounds = factory.newPoint();
	private OffsetTracker.OffsetPoint leftBounds = factory.newPoint();
	private OffsetTracker.OffsetPoint rightBounds = factory.newPoint();
	/**
	 * Width in pixels of the whole -50..+50 scale, 97% of the view width, so one percentage point
	 * is scale*0.01 pixels.
	 */
	private float scale = 0;
	private OffsetTracker.OffsetPoint baseline = factory.newPoint();
	/**
	 * Half the height of the tick area; halfThickness is half the bar's thickness, 72% of this and
	 * kept at least one pixel below it.
	 */
	private int halfHeight = 0;
	private int halfThickness = 0;

	private Theme theme;
	private OffsetTracker.OffsetPoint labelOffset = factory.newPoint();
	private OffsetTracker.OffsetPoint labelSpacing = factory.newPoint();
	private OffsetTracker.OffsetPoint labelWidth = factory.newPoint();
	private WeakReference<Context> contextRef = new WeakReference<Context>(null);
	private RectF errorRect;
	/**
	 * Arrow tips for the bar ends, pointing left and right, rebuilt at the bar's height on each
	 * updateCoords.
	 */
	Bitmap leftBitmap, rightBitmap;
	private Paint filterPaint;

	@Override
	public void destroy()
	{
		// Each field is cleared before its bitmap is recycled, and any exception is swallowed so
		// teardown returns normally.
		try
		{
			Bitmap bitmap = leftBitmap;
			leftBitmap = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			bitmap = rightBitmap;
			rightBitmap = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			bitmap = primaryBitmap;
			primaryBitmap = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			bitmap = secondaryBitmap;
			secondaryBitmap = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void draw(Canvas canvas, long now) 
	{
		try
		{
			// draw the tick marks
			int savedColor = primaryPaint.getColor();
			// With a fixed theme colour the paint is recoloured only for this call and then
			// restored, so the colour set through PaintCache is kept.
			if (!theme.mErrorColorDynamic)
			{
				primaryPaint.setColor(theme.mErrorColorInt);
			}
			canvas.drawBitmap(primaryBitmap, leftBounds.x, bounds2.top, primaryPaint);
			primaryPaint.setColor(savedColor);
			
			// draw the text
			int savedTextColor = textPaint.getColor();
			if (!theme.mErrorTextColorDynamic)
			{
				textPaint.setColor(theme.mErrorTextColorInt);
			}
			canvas.drawBitmap(secondaryBitmap, leftBounds.x, bounds2.top, textPaint);
			textPaint.setColor(savedTextColor);
			
			// check if we're animating
			if (animating)
			{
				long delta = now - lastUpdate;
				// Full strength for 2000 ms after setData, then a linear fade over 500 ms; at
				// delta 2250 the overtime is 250, 250*256/500 = 128, so the bar alpha is 127 and
				// the centre line's is 63.
				if (delta < 2000L)
				{
					highlightPaint.setAlpha(255);
					centerPaint.setAlpha(128);
				}
				else
				{
					// fade out
					if (delta < 2500L)
					{
						long overtime = delta - 2000L;
						int alpha = 255 - Math.round(overtime * 256f / 500f);
						alpha = Math.max(Math.min(alpha, 255), 0);
						highlightPaint.setAlpha(alpha);
						centerPaint.setAlpha(alpha/2);
					}
					else // completely faded out
					{
						highlightPaint.setAlpha(0);
						centerPaint.setAlpha(0);
						// Once faded, the bar is not drawn again until the next setData sets
						// animating.
						animating = false;
					}
				}
				
				// ensure value is clipped
				if (errorValue < -50f)
				{
					errorValue = -50f;
				}
				if (errorValue > 50f)
				{
					errorValue = 50f;
				}
				
				// Values are percent of the scale: with an 800-pixel view the scale is 776 and the
				// origin sits 400 in, so targetValue 25 puts the bar end 194 pixels right of it.
				int errorX0 = (int)(originBounds.x + Math.round(targetValue * scale * 0.01));
				// Arrow tips are used only with a rounded theme and only when both arrow bitmaps
				// exist; the right arrow's width serves for both sides.
				boolean limit = theme.mErrorRounded && (animating && rightBitmap != null && leftBitmap != null);
				float arrowW = rightBitmap != null ? rightBitmap.getWidth() : 0;
				if (targetValue >= 0)
				{
					// extend the error bar to the right
					int errorX1 = Math.min((int)rightBounds.x, errorX0);
					float w = errorX1 - originBounds.x;
					// With arrows, the bar is shortened by one arrow width so that the tip drawn
					// after it ends at the value; a bar shorter than an arrow keeps its full
					// length.
					errorRect.set(originBounds.x, baseline.y - halfThickness, originBounds.x + w - ((limit && w >= arrowW) ? arrowW : 0), baseline.y + halfThickness);
				}
				else
				{
					// extend the error bar to the left
					int errorX1 = Math.max((int)leftBounds.x, errorX0);
					float w = originBounds.x - errorX1;
					errorRect.set(originBounds.x - w + ((limit && w >= arrowW) ? arrowW : 0), baseline.y - halfThickness, originBounds.x, baseline.y + halfThickness);
				}
				if (centerLineEnabled > 0)
				{
					int deltaCenter = (int)Math.round(errorValue * scale * 0.01);
					int centerLineX = (int)(originBounds.x + deltaCenter);
					// The centre line is halfHeight tall, centred on the bar's baseline.
					int centerLineY = halfHeight / 2;
					canvas.drawLine(centerLineX, baseline.y - centerLineY, centerLineX, baseline.y + centerLineY, centerPaint);
				}
				canvas.drawRect(errorRect, highlightPaint);

				// SRC_IN fills the arrow's shape with the bar's current colour and alpha, so the
				// tip fades with the bar; at exactly zero no arrow is drawn.
				if (limit && errorRect.width() >= 0)
				{
					PorterDuffColorFilter filter = new PorterDuffColorFilter(highlightPaint.getColor(), PorterDuff.Mode.SRC_IN);
					filterPaint.setColorFilter(filter);
					if (targetValue > 0)
					{
						canvas.drawBitmap(rightBitmap, errorRect.right, errorRect.top, filterPaint);
					}
					else if (targetValue < 0)
					{
						canvas.drawBitmap(leftBitmap, errorRect.left - arrowW, errorRect.top, filterPaint);
					}
					filterPaint.setColorFilter(null);
				}
			}
		}
		catch (Exception e)
		{
			AppLog.errorWithThrowable(getClass().getName(), "Error " + e + " while drawing!", e);
		}
	}

	@Override
	public void init(DspParams params, Context context) 
	{
		// The context is held weakly; updateCoords reads its resources through this reference.
		contextRef = new WeakReference<Context>(context);
		theme = AppPreferences.getCurrentTheme();
		// Bold themes use a 3 dp stroke for the tick lines, otherwise 1 pixel.
		strokeWidth = theme.mErrorBold ? FileUtils.dpToPx(3f, context) : 1f;
		
		primaryPaint = new Paint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setARGB(255, 255, 140, 0);
		primaryPaint.setTextAlign(Paint.Align.CENTER);
		primaryPaint.setTextSize(32);	
		primaryPaint.setStrokeWidth(strokeWidth);
		primaryPaint.setStrokeCap(Paint.Cap.ROUND);

		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
		highlightPaint.setARGB(0xFF, 0xFF, 0x8C, 0x00);
		highlightPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setTextSize(32);	

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setARGB(255, 0xFF, 0x8C, 0);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(32);	
		textPaint.setTypeface(theme.mErrorTypeface);
		
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
		centerPaint.setARGB(255, 0xFF, 0xFF, 0x00);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setTextSize(32);	
		
		filterPaint = new Paint();
		filterPaint.setAntiAlias(true);
		filterPaint.setColor(Color.BLACK);
		filterPaint.setTextAlign(Paint.Align.LEFT);
		
		// PaintCache holds only weak references to these, and its setPaintColor recolours all of
		// them at once.
		PaintCache.getInstance().addPaint(primaryPaint);
		PaintCache.getInstance().addPaint(highlightPaint);
		PaintCache.getInstance().addPaint(textPaint);
		PaintCache.getInstance().addPaint(centerPaint);
		PaintCache.getInstance().addPaint(filterPaint);

		errorRect = new RectF(0, 0, 0, 0);
	}

	@Override
	public boolean onTouch(float x, float y, MotionEvent event) 
	{
		return false;
	}

	@Override
	public void update(long now) 
	{
		// The flag is raised once 2000 ms have passed since setData, the point where draw starts
		// the fade, and cleared again in the same call.
		if (!dirty && animating)
		{
			long delta = now - lastUpdate;
			if (delta >= 2000L)
			{
				dirty = true;
			}
		}
		
		if (dirty)
		{
			dirty = false;
		}
	}

	@Override
	public boolean updateCoords(Bounds bounds, Dimensions size, long now) 
	{
		super.updateCoords(bounds, size, now);
		// The tracker gets the widget's top-left corner before any point is set relative to it.
		factory.shiftOffset(bounds.left, bounds.top);
		
		bounds2 = bounds;
		float viewW = size.width;
		float viewH = size.height;

		// calculate vertical top and bottom to include only the top 65% of view
		float pad = 0.2f * viewH;
		float totalH = (int)(Math.ceil(0.65 * viewH - pad));
		scale = (float)(0.97 * viewW);
		float viewCenter = (float)(viewW / 2.0);
		// The scale is centred: with an 800-pixel view the ends fall at 12 and 788, and the origin
		// at 12 + 388 = 400.
		float minX = Math.round(viewCenter - scale / 2);
		float maxX = Math.round(viewCenter + scale / 2);
		
		leftBounds.setRelativeX((int)minX);
		rightBounds.setRelativeX((int)maxX);
		originBounds.setRelativeX(leftBounds.getRoundedRelativeX() + (int) Math.round((rightBounds.x - leftBounds.x) / 2.0));

		// position markings
		halfHeight = (int)(totalH / 2);
		baseline.setRelativeY((int) Math.round(totalH / 2.0));
		
		// thickness of bar in center
		halfThickness = (int) Math.round(halfHeight * 0.72);
		// Capping at halfHeight − 1 keeps the bar inside the tick height; halfHeight 22 gives
		// round(15.84) = 16.
		halfThickness = Math.min(halfThickness, halfHeight - 1);
		
		Resources resources = contextRef.get().getResources();
		// Pass 0 makes the left-pointing arrow (rotated −90°) and pass 1 the right-pointing one
		// (+90°); each replaces and recycles any earlier arrow.
		for (int rotation = 0; rotation < 2; rotation++)
		{
			// create bitmap for siri bar
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.siri_bar_top);
			if (bitmap != null)
			{
				// rotate the bitmap by -90 or 90 degrees
				Matrix matrix = new Matrix();
				matrix.preRotate(rotation == 0 ? -90 : 90);
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = newBitmap;
			}
			
			if (bitmap != null)
			{
				// resize the bitmap to make arrow size
				float w = bitmap.getWidth();
				float h = bitmap.getHeight();
				// Arrows are two pixels taller than the bar and keep the drawable's aspect ratio;
				// halfThickness 16 gives a height of 34.
				float targetH = halfThickness * 2 + 2;
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(targetH / h * w), Math.round(targetH), false);
				bitmap.recycle();
				bitmap = scaledBitmap;
				
				// save new bitmap as 2 arrow images (pointing left and pointing right)
				if (bitmap != null)
				{
					switch (rotation)
					{
						case 0:
							if (leftBitmap != null)
							{
								leftBitmap.recycle();
								leftBitmap = null;
							}
							this.leftBitmap = bitmap;
							break;
						case 1:
							if (rightBitmap != null)
							{
								rightBitmap.recycle();
								rightBitmap = null;
							}
							this.rightBitmap = bitmap;
							break;
					}
				}
			}
		}
		
		// use most of remaining space
		float barH = Math.round(totalH + pad);
		float h = viewH - barH;
		float textH = Math.min(h - 3, h * 0.85f);

		Rect bounds1 = new Rect();
			
		// get the actual size of text
		textPaint.setTextSize(100);
		textPaint.getTextBounds("+50", 0, 3, bounds1);
		
		// set the right size to display text legibly
		float textScale = textH / (bounds1.height());
		textPaint.setTextSize(textScale * textPaint.getTextSize());
		textPaint.getTextBounds("+50", 0, 3, bounds1);
		
		// Label baselines sit at labelY plus the text height, which is viewH − pad, the padding
		// above the bottom.
		int labelY = Math.round(viewH - pad - bounds1.height());
		
		// adjust bar and arrows positions
		int mid = (int)Math.round(totalH / 2.0);
		// half is the scale's centre in bitmap coordinates; the ±20 marks sit 0.2*scale from it,
		// since the full width spans 100 percentage points.
		int half = (int)scale / 2;
		
		labelOffset.setRelativeY(labelY + bounds1.height());
		labelSpacing.x = 0.02f;
		labelWidth.x = 0.98f * viewW;

		// draw tick marks
		Bitmap oldPrimaryBitmap = primaryBitmap;
		// ALPHA_8 keeps only coverage, so the paint colour at draw time decides the colour of the
		// ticks and labels.
		primaryBitmap = Bitmap.createBitmap((int)(scale), (int)viewH, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(primaryBitmap);
		
		Bitmap oldSecondaryBitmap = secondaryBitmap;
		secondaryBitmap = Bitmap.createBitmap((int)(scale), (int)viewH, Bitmap.Config.ALPHA_8);
		Canvas textCanvas = new Canvas(secondaryBitmap);
		// In bold themes the end ticks are moved in by half the stroke width so the bitmap edge
		// does not cut them.
		float adj = theme.mErrorBold ? strokeWidth / 2 : 0;
		if (theme.mErrorCenterline)
		{
			canvas.drawLine(0, mid, scale - 1, mid, primaryPaint);
		}

		// -50 marker
		canvas.drawLine(0+adj, !theme.mErrorShorted ? mid - halfHeight + adj : mid + halfHeight - halfHeight/4f, 0+adj, (float)(mid + halfHeight - adj), primaryPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textCanvas.drawText("-50", 0, bounds1.height() + labelY, textPaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textCanvas.drawText("+50", scale, bounds1.height() + labelY, textPaint);

		// -20 marker
		canvas.drawLine(half - scale * 2 / 10, !theme.mErrorShorted ? mid - halfHeight + adj : mid + halfHeight - halfHeight/4f, half - scale * 2 / 10, (float)(mid + halfHeight - adj), primaryPaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textCanvas.drawText("-20", half - scale * 2 / 10, bounds1.height() + labelY, textPaint);

		// 0 marker
		canvas.drawLine(half, !theme.mErrorShorted ? mid - halfHeight + adj : mid + halfHeight - halfHeight/4f, half, (float)(mid + halfHeight - adj), primaryPaint);
		textCanvas.drawText("0", half, bounds1.height() + labelY, textPaint);
		
		// +20 marker
		canvas.drawLine(half + scale * 2 / 10, !theme.mErrorShorted ? mid - halfHeight + adj : mid + halfHeight - halfHeight/4f, half + scale * 2 / 10, mid + halfHeight - adj, primaryPaint);
		textCanvas.drawText("+20", half + scale * 2 / 10, labelY + bounds1.height(), textPaint);
		
		// +50 marker
		canvas.drawLine(scale - 1-adj, !theme.mErrorShorted ? mid - halfHeight + adj : mid + halfHeight - halfHeight/4f, scale - 1-adj, mid + halfHeight - adj, primaryPaint);

		if (oldPrimaryBitmap != null)
		{
			oldPrimaryBitmap.recycle();
		}
		if (oldSecondaryBitmap != null)
		{
			oldSecondaryBitmap.recycle();
		}
		dirty = true;
		return true;
	}
	
	/**
	 * Stores errorPct for the centre line, lfoPct for the bar length and halfToneStep in
	 * sampleValue; every call restarts the 2000 ms hold and the fade, even when no value changed.
	 */
	public void setData(double errorPct, double lfoPct, int halfToneStep) 
	{
		if (errorPct != errorValue)
		{
			errorValue = errorPct;
			dirty = true;
		}
		if (lfoPct != targetValue)
		{
			targetValue = lfoPct;
			dirty = true;
		}
		if (halfToneStep != sampleValue)
		{
			sampleValue = halfToneStep;
			dirty = true;
		}
		lastUpdate = SystemClock.uptimeMillis();
		animating = true;
	}


}
