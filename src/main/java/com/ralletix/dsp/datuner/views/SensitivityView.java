/*
 * Draws a vertical sensitivity meter and turns taps on it into sensitivity settings. The meter has
 * a level bar, dB scale labels, a triangle handle at the model's smoothed value, auto/manual
 * toggle buttons and a dB glyph. Levels arrive through onEvent. update blends them into
 * displayedLevel and the MeterSmoother model, and draw paints them at coordinates that
 * updateCoords computes from the view size. init must run first: it creates the paints and model
 * and makes this instance the active one, and most methods return at once for any other instance.
 * onAttach subscribes to the parameters for the auto flag and visibility, which SettingsListener
 * then keeps in sync.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

import java.lang.ref.WeakReference;

import app.prefs.AppPreferences;
import app.tuning.SignalInterpreter;
import app.tuning.TuningTables;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.EventDispatcher;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.MeterSmoother;

/**
 * Implements EventDispatcher.Receiver so that onAttach can register the view with the
 * SignalInterpreter, which then calls onEvent.
 */
public class SensitivityView extends PanelWidget
implements EventDispatcher.Receiver {
    /**
     * About 96.33 dB, added to every incoming level: an input of -96.33 is stored as 0 and an
     * input of 0 as 96.33, so the scale works with non-negative numbers.
     */
    public static final double DYNAMIC_RANGE_DB = 20 * Math.log10(65536);

	/**
	 * Set by init to the most recently initialized instance; draw, onEvent, onTouch, updateCoords,
	 * onAttach and the listener do nothing for any other instance.
	 */
	private static SensitivityView activeView = null;
    /**
     * Held around sensitivityModel.update so that the calls arriving from update, onAttach and the
     * settings listener never run it at the same time.
     */
    private final Object lock = new Object();

    /**
     * Starts empty so that updateCoords returns early until init stores a real context; the weak
     * reference does not keep the context alive.
     */
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);

    private DspParams settings;
	private MeterSmoother sensitivityModel;

    /**
     * Last PaintCache.defaultColor seen by update; the line colour is recomputed only when this
     * value changes.
     */
    private int lastDisplayedIndex = 0;

    /* Font size fitted to the level labels. */
    private float textSize;
	private Paint textPaint;
    private Paint linePaint;

    /* This stores the coordinates for our signal display */
    private float[] lineVertices = new float[4 * 4];
    private RectF barRect;
    private RectF autoRect;
    private RectF manualRect;
    /**
     * 45% of the view width, set in updateCoords; the top and bottom marks and the centre line
     * span it from layout.offsetX.
     */
    private float barWidth;
    /**
     * 1 px for thin themes or 3 dp for bold ones; textPaint and linePaint share it, and draw uses
     * half of it to keep round caps inside the bar.
     */
    private float strokeWidth;
    private Bitmap autoImage;
    private Bitmap manualImage;
    private Bitmap dbImage;
    private Bitmap barTopImage;
    private Paint bitmapPaint;

    /**
     * Uptime of the last ACTION_DOWN; ACTION_UP subtracts it to detect a long press.
     */
    private long lastTouchTime;

    private float viewWidth;
    /**
     * Half-height of the triangle handle: 60% of the gap between handleLeft and handleRight,
     * applied above and below the handle's Y.
     */
    private float handleThreshold;

    /* Current app theme. */
    private Theme theme;

    /* Current time step. */
	private long lastFrameTime;

	/**
	 * Written by onEvent and already shifted by DYNAMIC_RANGE_DB; displayedLevel decays toward
	 * peakLevel, averageLevel feeds the model, and backgroundLevel is drawn as the faint bar and
	 * anchors the auto offset.
	 */
	float backgroundLevel;
    float averageLevel;
    float peakLevel;

    /**
     * Mirrors the sens_settings index 3 parameter; it picks which toggle image is highlighted and
     * whether a tap writes a manual level or an auto offset.
     */
    private boolean autoSensitive;
    /**
     * Cleared when the view is too narrow or the app_config index 10 parameter is off; while
     * false, draw and onTouch do nothing and setDimensions collapses the width.
     */
    public boolean enabled = true;

    /**
     * The model value the handle's Y coordinates were last computed for; -1 forces draw to
     * recompute them, which updateCoords relies on after a relayout.
     */
    float lastPosition = -1;

    /* Stored locations for important points on the viewport */
    private OffsetTracker layout = new OffsetTracker();

    /* Reference locations for the different parts of the graphics. */
	private OffsetTracker.OffsetPoint autoMarker = layout.newPoint();
    private OffsetTracker.OffsetPoint topMarker = layout.newPoint();
    private OffsetTracker.OffsetPoint bottomMarker = layout.newPoint();
    private OffsetTracker.OffsetPoint autoLeft = layout.newPoint();
    private OffsetTracker.OffsetPoint autoRight = layout.newPoint();
    private OffsetTracker.OffsetPoint textAnchor = layout.newPoint();
    private OffsetTracker.OffsetPoint handleLeft = layout.newPoint();
    private OffsetTracker.OffsetPoint handleRight = layout.newPoint();
    private OffsetTracker.OffsetPoint manualLeft = layout.newPoint();
    /**
     * Top-left of the toggle block; the manual button sits directly below the auto one.
     */
    private OffsetTracker.OffsetPoint toggleMarker = layout.newPoint();
    /**
     * Bottom-right of the toggle block, one padding in from the right and bottom edges.
     */
    private OffsetTracker.OffsetPoint barRight = layout.newPoint();
    /**
     * Top-left of the dB glyph; dbTop marks the glyph's lower edge.
     */
    private OffsetTracker.OffsetPoint dbMarker = layout.newPoint();
    private OffsetTracker.OffsetPoint dbTop = layout.newPoint();

    /* This level is currently being displayed, as opposed to peak ('peakLevel)
     * and silence ('backgroundLevel') levels.  It is limited to volume changes
     * according to a decay in order to prevent jittering. */
    private float displayedLevel = 0;

    /**
     * Static wrappers called by the inner SettingsListener; of these, only refreshModel passes the
     * active-view check, through updateModel.
     */
    static boolean isAutoSensitive(SensitivityView view)
    { return view.autoSensitive; }

    static void setAutoSensitive(SensitivityView view, boolean value)
    { view.autoSensitive = value; }

    static void refreshModel(SensitivityView view, long currentTime)
    { view.updateModel(currentTime); }

    static SensitivityView getActiveView()
    { return activeView; }

    /* Change the signal display color. */
    private void updateSignalColor(int index, boolean colorType) {
        // Only the active instance recolours linePaint.
        if (this != activeView) return;

        /* Get color values */
        final int alpha = Color.alpha(index);

        // Each channel is doubled and capped at 255, while alpha is kept: 0x60 becomes 0xC0, and
        // 0x90 (144) becomes 288, which is clipped to 255.
        final int red = Color.red(index) * 2;
        final int green = Color.green(index) * 2;
        final int blue = Color.blue(index) * 2;

        final int clippedRed = Math.min(255, red);
        final int clippedGreen = Math.min(255, green);
        final int clippedBlue = Math.min(255, blue);

        /* Assign color as directed */
        final int newColor;
        // colorType false selects the normal line colour and true the active one; in either case a
        // theme flag chooses between the brightened input and the theme's fixed colour.
        if (!colorType)
            newColor = theme.mSignalLineColorDynamic ?
                       Color.argb(alpha, clippedRed, clippedGreen, clippedBlue) :
                       theme.mSignalLineColorInt;
        else
            newColor = theme.mSignalLineActiveColorDynamic ?
                       Color.argb(alpha, clippedRed, clippedGreen, clippedBlue) :
                       theme.mSignalLineActiveColorInt;

        linePaint.setColor(newColor);
    }

    /* Do thread-safe update of sensitivity model. */
    private void updateModel(long currentTime) {
        if (this != activeView) return;

        synchronized (lock) {
            sensitivityModel.update(currentTime, averageLevel);
        }
    }

    /* Register some data from the signal acquisition thread.  This just caches
     * the level signals, shifted by the dynamic range. */
    @Override
    public void onEvent(long time, int what, double overallLevel, double background, double avg) {
        if (this != activeView) return;

        // Accepts only one event kind: the upper 8 bits of what must equal those of
        // Integer.MIN_VALUE and the low 24 bits must be 4; every other event, and every event
        // while disabled, is ignored.
        if (!enabled || (what & ~0xffffff) != Integer.MIN_VALUE ||
            (what & 0xffffff) != 4)
            return;

        // For example, an overall level of -40 is stored as about 56.33.
        peakLevel = (float)((overallLevel) + DYNAMIC_RANGE_DB);
        backgroundLevel = (float)((background) + DYNAMIC_RANGE_DB);
        averageLevel = (float)((avg) + DYNAMIC_RANGE_DB);
    }

    @Override
    public void destroy() {
        // Each bitmap is nulled after recycling so that a later updateCoords skips its own recycle
        // step for it.
        listener = null;

        if (barTopImage != null) {
            barTopImage.recycle();
            barTopImage = null;
        }
        if (autoImage != null) {
            autoImage.recycle();
            autoImage = null;
        }
        if (manualImage != null) {
            manualImage.recycle();
            manualImage = null;
        }
        if (dbImage != null) {
            dbImage.recycle();
            dbImage = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see PanelWidget#draw(android.graphics.Canvas, long)
     *
     * We print scales based on whether or not we're using dB output.  This code
     * just draws what's in updateCoords.
     */
    @Override
    public void draw(Canvas canvas, long x) {
        if (this != activeView) return;

        if (!enabled) return;
    	
    	try {
            // Used only for dynamicColor when the dB glyph follows the dynamic colour.
            DaTunaViewSurface view = DaTunaViewSurface.getInstance();

            // Each element saves bitmapPaint's colour, tints with it, then clears the filter and
            // restores the colour, so one element's tint does not carry into the next drawing.
            final int oldColor = bitmapPaint.getColor();
            // The auto button gets the active colour while auto sensitivity is on, and the manual
            // button gets it while auto is off; the dynamic theme flags reuse textPaint's current
            // colour instead.
            if (autoSensitive)
                bitmapPaint.setColor(theme.mAutoActiveColorDynamic ?
                                     textPaint.getColor() :
                                     theme.mAutoActiveColorInt);
            else
                bitmapPaint.setColor(theme.mAutoColorDynamic ?
                                     textPaint.getColor() :
                                     theme.mAutoColorInt);

            if (autoImage != null) {
                // With inverted images the colour fills the button rectangle behind the untinted
                // bitmap; otherwise SRC_IN recolours the bitmap's opaque pixels with that colour.
                if (theme.mInvertedImages) {
                    canvas.drawRect(autoRect, bitmapPaint);
                } else {
                    PorterDuffColorFilter filter =
                        new PorterDuffColorFilter(bitmapPaint.getColor(),
                                                  PorterDuff.Mode.SRC_IN);
                    bitmapPaint.setColorFilter(filter);
                }
                canvas.drawBitmap(autoImage, (float)toggleMarker.x,
                                  (float)toggleMarker.y, bitmapPaint);
            }
            bitmapPaint.setColorFilter(null);
            bitmapPaint.setColor(oldColor);

            final int oldColor2 = bitmapPaint.getColor();
            if (!autoSensitive)
                bitmapPaint.setColor(theme.mManualActiveColorDynamic ?
                                     textPaint.getColor() :
                                     theme.mManualActiveColorInt);
            else
                bitmapPaint.setColor(theme.mManualColorDynamic ?
                                     textPaint.getColor() :
                                     theme.mManualColorInt);

            if (manualImage != null) {
                if (theme.mInvertedImages) {
                    canvas.drawRect(manualRect, bitmapPaint);
                } else {
                    PorterDuffColorFilter filter =
                        new PorterDuffColorFilter(bitmapPaint.getColor(),
                                                  PorterDuff.Mode.SRC_IN);
                    bitmapPaint.setColorFilter(filter);
                }

                // Offset by the auto rectangle's height to sit below the auto button.
                canvas.drawBitmap(manualImage,
                                  toggleMarker.x, toggleMarker.y + autoRect.height(),
                                  bitmapPaint);
            }
            bitmapPaint.setColorFilter(null);
            bitmapPaint.setColor(oldColor2);

            /* Apply the theme's text color for the level labels. */
            final int oldTextColor = textPaint.getColor();
            // Only a fixed theme colour overrides textPaint; with the dynamic flag its existing
            // colour is used.
            if (!theme.mSignalTextColorDynamic)
                textPaint.setColor(theme.mSignalTextColorInt);
    
            /* Draw text associated with the instrument levels. */
            int levelInterval = (MeterSmoother.decibelMode) ? 3 : 18;
            // Starts at the target rounded up to a multiple of the step (3 in dB mode, 18
            // otherwise) and steps down from there: a target of 50 with step 18 gives (50 + 17) /
            // 18 * 18 = 54.
            int renderedLevel = ((((int)sensitivityModel.getTarget() + (levelInterval - 1)) / levelInterval) * levelInterval);

            // Labels stop once they fall within a tenth of the model's gain above the bottom
            // marker.
            float bottomY = (bottomMarker.y - (sensitivityModel.getGain() * 0.10f));

            float currentTextSize = textSize;
            textPaint.setTextSize(currentTextSize);

            boolean lastlevel = false;
            // Walks down one step at a time until a label crosses bottomY or the value drops below
            // zero; the first label past bottomY is not drawn and ends the loop.
            while (! lastlevel &&
                   renderedLevel >=
                   0) {
                final float relPosY =
                    sensitivityModel.levelToValue(renderedLevel) + layout.offsetY;

                // levelToValue gives a height above the bottom marker, so subtracting it from
                // bottomMarker.y gives the screen Y; labels above topMarker are skipped, but the
                // loop continues.
                float textY = (bottomMarker.y - relPosY);

                lastlevel = (textY > bottomY);
                // The baseline is moved down by half the text size so the digits sit roughly
                // centred on the level's Y.
                if ((textY >= topMarker.y) && !lastlevel)
                    canvas.drawText(Integer.toString(renderedLevel),
                                    textAnchor.x,
                                    textY +
                                        (textPaint.getTextSize() / 2.0f),
                                    textPaint);

                renderedLevel -= levelInterval;

                // In dB mode each lower label is drawn at 90% of the previous size, e.g. 40, 36,
                // then 32.4 px.
                if (MeterSmoother.decibelMode) {
                    currentTextSize *= 0.90;
                    textPaint.setTextSize(currentTextSize);
                }
            }
            textPaint.setColor(oldTextColor);
    
            /* Draw a center line along the bar. */
            if (theme.mSignalCenterline) {
                if (!theme.mSignalColorDynamic)
                    textPaint.setColor(theme.mSignalColorInt);

                canvas.drawLine(layout.offsetX + (this.barWidth / 2), topMarker.y,
                                layout.offsetX + (this.barWidth / 2), bottomMarker.y,
                                textPaint);
            }
            // Restored again because the centre line may have changed textPaint's colour.
            textPaint.setColor(oldTextColor);

            /* Draw actual level indicators.  Loop twice to render the background
             * silence indicator first, if needed. */
            final float indent = viewWidth * 0.04f;
            // i = 1 draws the background level first, at half alpha across the full auto span; i =
            // 0 then draws displayedLevel opaque and inset by 4% of the view width on each side,
            // on top of it.
            for (int i = 1; i >= 0; i--) {
                /* Background indicator, filled with alpha color */
                final float value =
                    (i == 0) ?
                    (displayedLevel) :
                    (backgroundLevel);
                final float relPosY =
                    sensitivityModel.levelToValue(value) + layout.offsetY;

                final float levelY = bottomMarker.y - relPosY;
                final int alpha = ((i == 0) ? (255) : (128));
                textPaint.setAlpha(alpha);

                // A level below the bottom marker draws nothing; a level above the top is clamped
                // to topMarker.
                if (levelY <= bottomMarker.y) {
                    final float posY = Math.max(topMarker.y, levelY);

                    // The rounded cap is used only if the theme asks for it, the image exists, and
                    // there is at least its height of room above the bottom marker.
                    final int shouldRenderLevelTopImage =
                        (theme.mSignalRounded &&
                         barTopImage != null &&
                         posY <= bottomMarker.y - barTopImage.getHeight()) ?
                        1 : 0;

                    final int barTopHeight;
                    if (shouldRenderLevelTopImage != 0) {
                        final float imageWidth = barTopImage.getWidth();
                        // The inset bar is narrower than the cap, so the cap height is scaled by
                        // the same ratio: a 60 px wide, 12 px tall cap with indent 6 gives 12 × 48
                        // / 60 = 9.6, truncated to 9.
                        barTopHeight = (i == 0) ?
                            /* Correct top image squeezing for inset */
                            ((int)(barTopImage.getHeight() /
                                   (imageWidth / (imageWidth - indent * 2.0f)))) :
                            /* plain scaling; top is not inset */
                            (barTopImage.getHeight());
                    } else {
                        barTopHeight = 0;
                    }

                    // The fill starts below the cap so that the cap image and the rectangle do not
                    // overlap.
                    if (i == 0)
                        barRect.set(autoLeft.x + indent, posY + barTopHeight,
                                    autoRight.x - indent, bottomMarker.y);
                    else
                        barRect.set(autoLeft.x, posY + barTopHeight,
                                    autoRight.x, bottomMarker.y);

                    canvas.drawRect(barRect, textPaint);

                    if (shouldRenderLevelTopImage != 0) {
                        /* Image source rects */
                        final int sourceLeft = 0;
                        final int sourceRight = barTopImage.getWidth();
                        final int sourceTop = 0;
                        final int sourceBottom = barTopImage.getHeight();

                        // Errors while drawing the cap are swallowed so the rest of the meter
                        // still draws.
                        try {
                            /* Destination rect */
                            if (i == 0) {
                                // The inset cap is stretched into the inset span and tinted with
                                // textPaint's colour; the background cap keeps its scaled size,
                                // with the half alpha carried into its tint.
                                PorterDuffColorFilter filter =
                                    new PorterDuffColorFilter(textPaint.getColor(),
                                                              PorterDuff.Mode.SRC_IN);
                                bitmapPaint.setColorFilter(filter);

                                canvas.drawBitmap(barTopImage,
                                                  new Rect(sourceLeft, sourceTop,
                                                           sourceRight, sourceBottom),
                                                  new RectF(autoLeft.x +
                                                            indent - 1,
                                                            posY,
                                                            autoRight.x - indent,
                                                            posY + barTopHeight),
                                                  bitmapPaint);
                            } else {
                                final int barColor = textPaint.getColor();

                                PorterDuffColorFilter filter2 =
                                    new PorterDuffColorFilter(Color.argb(textPaint.getAlpha(),
                                                                         Color.red(barColor),
                                                                         Color.green(barColor),
                                                                         Color.blue(barColor)),
                                                              PorterDuff.Mode.SRC_IN);

                                bitmapPaint.setColorFilter(filter2);

                                canvas.drawBitmap(barTopImage, autoLeft.x - 1, posY,
                                                  bitmapPaint);
                            }
                            bitmapPaint.setColorFilter(null);
                        } catch (Exception e) {}
                    }
                }
            }

            // The handle's Y values are recomputed only when the model's smoothed value moves, or
            // after updateCoords resets lastPosition to -1.
            if (lastPosition != sensitivityModel.smoothed) {
                lastPosition = sensitivityModel.smoothed;

                final float level = sensitivityModel.levelToValue(lastPosition);
                final float posY = bottomMarker.y -
                                   (level + layout.offsetY);

                // Clamped between topMarker and bottomMarker so the handle stays on the bar.
                final float positionY = Math.max(topMarker.y, posY);

                final float selectedYPosition = Math.min(bottomMarker.y, positionY);

                final float selectedYPositionUp =
                    selectedYPosition - handleThreshold;
                final float selectedYPositionDown =
                    selectedYPosition + handleThreshold;

                /* Set the actual position */
                lineVertices[1] = selectedYPosition;
                // lineVertices holds four (x0, y0, x1, y1) segments for drawLines: a horizontal
                // stroke from manualLeft to handleLeft at Y, a slope from there up to handleRight
                // at Y − threshold, a vertical at handleRight down to Y + threshold, and a slope
                // back to handleLeft at Y; only the odd-indexed Y values change here.
                lineVertices[3] = selectedYPosition;
                lineVertices[5] = selectedYPosition;

                lineVertices[7] = selectedYPositionUp;
                lineVertices[9] = selectedYPositionUp;

                lineVertices[11] = selectedYPositionDown;
                lineVertices[13] = selectedYPositionDown;

                lineVertices[15] = selectedYPosition;
            }

            /* Either the full triangle handle or a single line. */
            if (theme.mSignalLineTriangle)
                canvas.drawLines(lineVertices, linePaint);
            else
                canvas.drawLine(lineVertices[0], lineVertices[1],
                                lineVertices[2], lineVertices[3],
                                linePaint);
    
            /* Draw the top and bottom marks of the bar. */
            final float lineJoinCorrection =
                (theme.mSignalBold) ? (strokeWidth / 2.0f) : (0.0f);

            final int oldSignalColor = textPaint.getColor();
            if (!theme.mSignalColorDynamic)
                textPaint.setColor(theme.mSignalColorInt);

            // With bold strokes the round caps reach half the stroke width past each endpoint, so
            // the marks are pulled in by that much; shorted themes draw only the first quarter of
            // the bar width.
            canvas.drawLine(layout.offsetX + lineJoinCorrection,
                            topMarker.y,
                            (!theme.mSignalShorted) ?
                            (layout.offsetX + barWidth - lineJoinCorrection) :
                            (layout.offsetX + (barWidth / 4.0f)),
                            topMarker.y,
                            textPaint);

            canvas.drawLine(layout.offsetX + lineJoinCorrection,
                            bottomMarker.y,
                            (!theme.mSignalShorted) ?
                            (layout.offsetX + barWidth - lineJoinCorrection) :
                            (layout.offsetX + (barWidth / 4.0f)),
                            bottomMarker.y,
                            textPaint);
            textPaint.setColor(oldSignalColor);

            /* Draw the DB glyph.  We don't check for image existence here;
             * updateCoords creates the image before we get here. */
            final int oldBitmapColor = bitmapPaint.getColor();
            // With inverted images the glyph is drawn with bitmapPaint's plain colour; otherwise
            // it is tinted with the surface's dynamic colour or the theme's fixed colour.
            if (!theme.mInvertedImages) {
                if (theme.mDbColorDynamic)
                    bitmapPaint.setColor(view.dynamicColor);
                else
                    bitmapPaint.setColor(theme.mDbColorInt);

                PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(bitmapPaint.getColor(),
                                              PorterDuff.Mode.SRC_IN);
                bitmapPaint.setColorFilter(filter);
            }

            final float correction = 1.0f;
            canvas.drawBitmap(dbImage,
                              dbMarker.x - correction,
                              dbMarker.y - correction,
                              bitmapPaint);
            bitmapPaint.setColorFilter(null);
            bitmapPaint.setColor(oldBitmapColor);
                    
        } catch (Exception e) {
            // Any exception is logged and the rest of the frame is skipped.
            AppLog.errorWithThrowable(getClass().getName(),
                                      "Error " + e + " while drawing!",
                                      e);
        }
    }

    /* Initialize rendering objects. */
    @Override
    public void init(DspParams params, Context context) {
        // Making this the active view stops earlier instances from drawing and handling input.
        activeView = this;

        contextRef = new WeakReference<Context>(context);
		settings = params;
        sensitivityModel = new MeterSmoother();

        theme = AppPreferences.getCurrentTheme();

        strokeWidth = (!theme.mSignalBold) ?
                      (1.0f) :
                      (FileUtils.dpToPx(3.0f, context));

		this.textPaint = new Paint();
		this.textPaint.setARGB(255, 0xFF, 0xB4, 40);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		this.textPaint.setTextSize(32);
        this.textPaint.setStrokeWidth(strokeWidth);
        this.textPaint.setStrokeCap(Paint.Cap.ROUND);
        this.textPaint.setTypeface(theme.mSignalTypeface);
        PaintCache.getInstance().addPaint(this.textPaint);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.YELLOW);
        linePaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        this.barRect = new RectF(0, 0, 0, 0);

        /* Independent of any screen settings, we may need this paint to change
         * colors dynamically. */
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setTextAlign(Paint.Align.LEFT);
        
        // The model's first schedule and the first frame time are both set to now, so the first
        // update call runs at once.
        this.sensitivityModel.scheduleNext(SystemClock.uptimeMillis());
        this.lastFrameTime = SystemClock.uptimeMillis();
    }

    /*
     * (non-Javadoc)
     * @see PanelWidget#update(long)
     *
     * This just update the model we'll use to draw onscreen.
     */
    @Override
    public void update(long currentTime) {
        // elapsed drops to zero or below once currentTime reaches lastFrameTime; while it is
        // positive the frame is not due, and only the colour check runs.
        final long elapsed = lastFrameTime - currentTime;
        if (elapsed <= 0) {
            // Inside 0..100, displayedLevel moves a quarter of the way toward peakLevel each
            // frame, e.g. from 40 toward 60 it becomes 45, then 48.75; any value outside that
            // range snaps to peakLevel.
            if (displayedLevel >= 0 &&
                displayedLevel <= 100) {
                /* This smooths out jitter in the display, decaying the delta
                 * between the current and desired display levels. */
                displayedLevel -=
                    ((displayedLevel - peakLevel) / 4.0);
            } else {
                displayedLevel = peakLevel;
            }

            updateModel(currentTime);

            // The next frame is due 50 ms from now, minus how late this one ran, with lateness
            // capped at 25 ms: a frame due at 1000 and run at 1010 gives 1050, and one run at 1100
            // gives 1125.
            final long deltaTime = Math.max(-25, elapsed);
            this.lastFrameTime = (currentTime + 50) + deltaTime;
        }

        /* Also update the signal line color. */
        if (lastDisplayedIndex != PaintCache.defaultColor) {
            // PaintCache.enabled chooses the active or the normal theme line colour.
            lastDisplayedIndex = PaintCache.defaultColor;

            updateSignalColor(lastDisplayedIndex, PaintCache.enabled);
        }
    }


    /*
     * (non-Javadoc)
     * @see PanelWidget#updateCoords(PanelWidget.Bounds, PanelWidget.Dimensions, long)
     *
     * This does a lot of work to get the size of all the elements right for
     * the viewpoint.
     */
    @Override
    public boolean updateCoords(Bounds bounds, Dimensions dimensions,
                                long currentTime) {
        // Inactive instances report success without computing anything.
        if (this != activeView) return true;

        super.updateCoords(bounds, dimensions, currentTime);
        final float viewHeight = dimensions.height;
        this.viewWidth = dimensions.width;

        /* Below 5px width there is nothing useful to render. */
        if (viewWidth < 5 ||
            !enabled) {
            /* Also write back our enabled status */
            enabled = false;
            // enabled stays false until the app_config listener sets it again; meanwhile
            // setDimensions keeps the width at 2, below this 5 px limit.
            return true;
        }

        Context context = contextRef.get();
        // Without a live context the bar-top resource cannot be decoded, so the layout is left as
        // it was.
        if (context == null) return true;
            
        // Each OffsetPoint below is placed relative to this offset; draw reads the points' x and y
        // and also layout.offsetX and offsetY directly.
        layout.shiftOffset(bounds.left, bounds.top);

        /* Standard padding measure. */
        final float padding = viewHeight * 0.01f;

        Bitmap autoImage = theme.mAutoImage;
        Bitmap manualImage = theme.mManualImage;
        final float autoImageWidth = autoImage.getWidth();
        // The two images' heights are summed so the stacked pair keeps its aspect when scaled to
        // the block width.
        final float autoImageHeight = autoImage.getHeight() + manualImage.getHeight();

        /* The x positions of the bars along the left ((0,0) for portrait) */
        barRight.setRelativeX(viewWidth - padding);

        /* Calculate the proper width and height for the bitmaps we'll be
         * using. */
        toggleMarker.setRelativeX(padding);
        final int autoImageScaledWidth =
            Math.round(barRight.x - toggleMarker.x);

        barRight.setRelativeY(viewHeight - padding);
        // If the block is 100 px wide and both sources are 200×50, the combined height is 100, the
        // scaled height is round(100 / 200 × 100) = 50, and each button gets 50 / 2 = 25 (integer
        // division, so 51 would also give 25).
        final int autoImageScaledHeight =
            Math.round((autoImageScaledWidth / autoImageWidth * autoImageHeight));

        final int manualImageScaledHeight =
            Math.round(((autoImageScaledHeight) / 2));

        /* Calculate Y value for our auto and manual buttons, which are kept
         * together. */
        toggleMarker.setRelativeY(barRight.getRelativeY() -
                                  autoImageScaledHeight);

        final Bitmap scaledAutoImage =
            Bitmap.createScaledBitmap(autoImage,
                                      autoImageScaledWidth,
                                      manualImageScaledHeight, false);
        final Bitmap scaledManualImage =
            Bitmap.createScaledBitmap(manualImage,
                                      autoImageScaledWidth,
                                      manualImageScaledHeight, false);
        // The old bitmaps are swapped out only when both scalings succeed; otherwise the previous
        // pair and rectangles are kept.
        if (scaledAutoImage != null &&
            scaledManualImage != null) {
            if (this.autoImage != null) {
                this.autoImage.recycle();
                this.autoImage = null;
            }
            this.autoImage = scaledAutoImage;
    
            if (this.manualImage != null) {
                this.manualImage.recycle();
                this.manualImage = null;
            }
            this.manualImage = scaledManualImage;

            // The rectangles lie 1 px inside each button, and the manual one ends a further 5 px
            // short of the block bottom.
            autoRect = new RectF();
            autoRect.set(toggleMarker.getRoundedX() + 1,
                         toggleMarker.getRoundedY() + 1,
                         barRight.getRoundedX() - 1,
                         toggleMarker.getRoundedY() +
                         manualImageScaledHeight - 1);

            manualRect = new RectF();
            manualRect.set(toggleMarker.getRoundedX() + 1, 
                           toggleMarker.getRoundedY() + manualImageScaledHeight + 1,
                           barRight.getRoundedX() - 1,
                           barRight.getRoundedY() - 1 - 5);
        }

        final Bitmap dbImage = theme.mDbImage;
        final float dbImageWidth = dbImage.getWidth();
        final float dbImageHeight = dbImage.getHeight();
        /* The x positions of the bars along the left ((0,0) for portrait) */
        final int dbImageScaledWidth =
            Math.round(barRight.x - toggleMarker.x);

        dbTop.setRelativeX(viewWidth - padding);
        dbMarker.setRelativeX(padding);
        
        dbMarker.setRelativeY(padding);
        // The dB glyph is scaled to the toggle block's width with its aspect kept.
        final int dbImageScaledHeight =
            Math.round((dbImageScaledWidth / dbImageWidth) *
                       dbImageHeight);
        dbTop.setRelativeY(dbMarker.getRelativeY() + dbImageScaledHeight);
        final Bitmap scaledDbImage =
            Bitmap.createScaledBitmap(dbImage,
                                      dbImageScaledWidth,
                                      dbImageScaledHeight, false);
        if (scaledDbImage != null) {
            if (this.dbImage != null)
                this.dbImage.recycle();
            this.dbImage = scaledDbImage;
        }

        /* Scale for a fraction maximum left-anchored width */
        barWidth = viewWidth * 0.45f;

        // The bar runs from one padding below the glyph to one padding above the toggle buttons,
        // and the model's gain is set to that pixel height.
        topMarker.setRelativeY(dbTop.getRelativeY() + padding);
        bottomMarker.setRelativeY(toggleMarker.getRelativeY() - padding);

        /* Setup remainder of member variables */
        sensitivityModel.setGain((bottomMarker.y - topMarker.y));

        // In a 200 px wide view, barWidth is 90, autoMarker sits at 45, and the 54 px auto span
        // runs from 18 to 72.
        topMarker.setRelativeX(0);
        bottomMarker.setRelativeX(barWidth);
        autoMarker.setRelativeX(topMarker.getRelativeX() + (barWidth / 2));

        final float sizeOfAutoRect = barWidth * 0.60f;
        autoLeft.setRelativeX(autoMarker.getRelativeX() - (sizeOfAutoRect / 2));
        autoRight.setRelativeX(autoMarker.getRelativeX() + (sizeOfAutoRect / 2));

        /* Scale textSize to whatever we're working with */
        final float scaledWidth = (viewWidth * 0.42f) - 2;

        /* Fit the text size to the available width. */
        Rect bounds2 = new Rect();
        // The text size is fitted so that "96" fills 42% of the width minus 2 px inside a 100 px
        // tall box; draw starts every label loop from this size.
        bounds2.set(0, 0, (int)scaledWidth, 100);
        FrequencyMath.fitTextSize(bounds2, "96", this.textPaint, 0.99f);
        textSize = this.textPaint.getTextSize();

        this.textAnchor.setRelativeX(viewWidth -
                                     (0.42f * viewWidth));
        manualLeft.setRelativeX(autoLeft.getRelativeX() + 1);
        handleLeft.setRelativeX(autoRight.getRelativeX() - 2);
        handleRight.setRelativeX(textAnchor.getRelativeX() - 2);

        // In the 200 px example, textAnchor is at 116, handleRight at 114 and handleLeft at 70, so
        // the threshold is (114 − 70) × 0.6 = 26.4.
        handleThreshold = (handleRight.x - handleLeft.x) * 0.60f;

        /* This is the image used to render the top of each signal meter. */
        Bitmap barTopImage =
            BitmapFactory.decodeResource(context.getResources(),
                                         R.drawable.siri_bar_top);

        /* Scaling info for the source image */
        final float originalWidth = barTopImage.getWidth();
        final float originalHeight = barTopImage.getHeight();

        /* The image we're scaling down to. */
        final float barWidth = sizeOfAutoRect + 2;
        // This local barWidth shadows the field: the cap is scaled to the auto span plus 2 px with
        // its aspect kept, and draw shrinks its height again for the inset bar.
        final float barHeight = (barWidth / originalWidth) * originalHeight;

        /* Do the actual scaling */
        final Bitmap scaledBarTopImage =
            Bitmap.createScaledBitmap(barTopImage,
                                      Math.round(barWidth),
                                      Math.round(barHeight), false);

        // As with the other images, a failed scaling leaves the previous cap in place.
        if (scaledBarTopImage != null) {
            if (this.barTopImage != null)
                this.barTopImage.recycle();

            this.barTopImage = scaledBarTopImage;
        }

        /* Scaled image was copied, scrap our version.  Do this AFTER the null
         * check above because otherwise we attempt to use a recycled bitmap
         * if the scale() calls fail. */
        barTopImage.recycle();

        /* Now that all calculations are settled, we add these to an array
         * that's ready to feed to Canvas.drawLines(). */
        lineVertices[0] = manualLeft.x;
        // Only the X values of lineVertices are set here, once per layout; resetting lastPosition
        // makes the next draw fill in the Y values.
        lineVertices[2] = handleLeft.x;
        lastPosition = -1;

        /* The handle's triangle segments. */
        lineVertices[4] = handleLeft.x;
        lineVertices[6] = handleRight.x;

        lineVertices[8] = handleRight.x;
        lineVertices[10] = handleRight.x;

        lineVertices[12] = handleRight.x;
        lineVertices[14] = handleLeft.x;

        return true;
    }

    /*
     * (non-Javadoc)
     * @see PanelWidget#setDimensions(PanelWidget.Dimensions)
     *
     * Collapse the width while the view is hidden.
     */
    @Override
    public void setDimensions(Dimensions dimensions) {
        // A hidden view asks for only 2 px of width, which updateCoords treats as too narrow.
        if (!enabled)
            dimensions.width = 2;
    }

    /* Process keypresses on the toggle button, */
    @Override
    public boolean onTouch(float x, float y, MotionEvent motion) {
        if (this != activeView) return false;

        final long currentTime = SystemClock.uptimeMillis();

        /* Note that this doesn't care where onscreen we are or what rotation
         * matrix is in use. */
        final float screenX = motion.getX();
        final float screenY = motion.getY();

        /* Do nothing if we're off */
        if (!enabled) return false;

        // The span from relativeX to upperBoundX is checked against the passed x, and for taps it
        // is checked again against the raw motion coordinates.
        boolean returnValue = false;
        float relativeX = layout.offsetX;
        float upperBoundX = relativeX + viewWidth;
        int action = motion.getAction();
        // ACTION_DOWN is claimed wherever it lands and only records the time.
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchTime = currentTime;
            returnValue = true;
        } else if ((x <= upperBoundX) && (x >= relativeX)) {
            // Only ACTION_UP acts; any other action inside the span is consumed with no effect.
            switch (action) {
                case MotionEvent.ACTION_UP:
                    int lastTouchLength =
                        (int)(currentTime - lastTouchTime);

                    /* A long touch toggles the scale mode. */
                    if (lastTouchLength >= 1200) {
                        // Holding for 1200 ms or more flips dB mode, a static flag shared by all
                        // views, and skips the tap handling.
                        MeterSmoother.decibelMode = !MeterSmoother.decibelMode;
                        break;
                    }
    
                    /* Handle the fat finger problem here */
                    if ((screenX <= upperBoundX) &&
                        (screenX >= relativeX)) {
                        if ((screenY <= bottomMarker.y) &&
                            (screenY >= topMarker.y)) {
                            // The tap's height above the bottom marker is turned into a level,
                            // then clamped to the range from TuningTables.sensMin to sensMax.
                            final float touchLevel =
                                sensitivityModel.ratioToLevel(bottomMarker.y - screenY);
                            final float limitedTouchLevel =
                                Math.min(TuningTables.sensMax, touchLevel);

                            final float changeValue =
                                Math.max(TuningTables.sensMin, limitedTouchLevel);

                            AppLog.info(getName(), "Fat finger detected @ " +
                                        (changeValue) + ".");

                            // Manual mode stores the level itself under sens_settings index 0.
                            if (!autoSensitive) {
                                DspParams.ParamKey key =
                                    new DspParams.ParamKey("sens_settings", 0);
                                AppLog.info(getName(), "Setting manual sensitivity @ " +
                                            (changeValue) + ".");
                                settings.setDouble(key, changeValue);

                                try {
                                    // A failing toast, such as one with no context, is ignored;
                                    // the setting has already been written.
                                    AppLog.logToUi(null,
                                                   contextRef.get().getString(R.string.manual_sensitivity_at) +
                                                   Integer.toString((int)changeValue) +
                                                   " dB", 1500);
                                } catch (Exception e) {}
                            } else {
                                DspParams.ParamKey key =
                                    new DspParams.ParamKey("sens_settings", 4);

                                // Auto mode stores the distance above the current background
                                // level, but at least 3: a tap at 70 with background 60 stores 10,
                                // and with background 69 it stores 3.
                                final float realAutoOffset =
                                    Math.max(3, changeValue - backgroundLevel);
                                AppLog.info(getName(), "Setting auto sensitivity @ " +
                                            realAutoOffset + ".");

                                settings.setDouble(key, realAutoOffset);
                                
                                try {
                                    AppLog.logToUi(null,
                                                   contextRef.get().getString(R.string.auto_sens_backgnd_at) +
                                                   Integer.toString((int)realAutoOffset) +
                                                   " dB", 1500);
                                } catch (Exception e) {}
                            }
                        } else if (screenY >= toggleMarker.y) {
                            try {
                                // A tap at or below the top of the toggle buttons flips auto
                                // sensitivity. The parameter is written first and the local flag
                                // follows, so a failed write leaves the flag unchanged and returns
                                // true without a toast.
                                boolean enable = !autoSensitive;
    
                                DspParams.ParamKey key =
                                    new DspParams.ParamKey("sens_settings", 3);
                                settings.setInt(key,
                                                (enable) ? (1) : (0));
    
                                if (enable)
                                    autoSensitive = true;
                                else
                                    autoSensitive = false;
    
                            } catch (Exception e) {
                                AppLog.warningWithException(getClass().getName(),
                                                           "Could not toggle auto-sens.",
                                                             e);
                                return true;
                            }
                            try {
                                if (autoSensitive)
                                    AppLog.logToUi(null,
                                                   contextRef.get().getString(R.string.auto_sensitivity),
                                                   1200);
                                else
                                    AppLog.logToUi(null,
                                                   contextRef.get().getString(R.string.manual_sensitivity),
                                                   1200);
                            } catch (Exception e) {}
                        }
                    }
                    break;
            }

            // Every event inside the span is reported as handled, including long presses and taps
            // that miss the bar.
            returnValue = true;
        }

        return returnValue;
    }


    /* Listen for explicit requests to change the active sensi views. */
    class SettingsListener implements DspParams.ParamListener {
        /**
         * Called for each subscribed parameter change; it acts only for the active view.
         */
        @Override
        public void onParamChanged(DspParams params, DspParams.Param param) {
            if (SensitivityView.this != getActiveView()) return;

            final String group = param.getName();
            if (group.equals("sens_settings")) {
                switch (param.index) {
                    case 3:
                    {
                        // Index 3 of sens_settings carries the auto flag; the model is refreshed
                        // right after so that it reflects the new mode.
                        final boolean doAutoSensitive = (param.value.asInt() != 0);
                        setAutoSensitive(SensitivityView.this, doAutoSensitive);

                        final long modelTime = SystemClock.uptimeMillis();
                        refreshModel(SensitivityView.this, modelTime);
                    }
                }
            } else if (group.equals("app_config")) {
                /* In this case, we're also checking to make sure the view
                 * isn't hidden while manual sensitivity is on. */
                switch (param.index) {
                    case 10:
                    {
                        boolean newEnabledValue = (param.value.asInt() != 0);

                        if (newEnabledValue != enabled)
                            enabled = newEnabledValue;

                        // Hiding is refused while manual sensitivity is on: the parameter is
                        // written back to 1, a toast explains why, and the view stays enabled.
                        if (!enabled &&
                            !isAutoSensitive(SensitivityView.this)) {
                            param.setInt(1);

                            AppLog.toastShort(null, App.getInstance().getString(R.string.cannot_turn_off_when_manual_sensitivity_on));
                        
                            enabled = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Created with the instance and passed to DspParams by onAttach; destroy drops the reference.
     */
    SettingsListener listener = new SettingsListener(); 

    public void onAttach(DspParams params) {
        if (this != activeView) return;

        // The key is built with index 0 and then changed to 3, so the subscription is to the
        // auto-flag entry, whose current value initialises autoSensitive.
        DspParams.ParamKey key =
            new DspParams.ParamKey("sens_settings", 0);
        key.index = 3;
        autoSensitive = (params.subscribe(key, listener).value.asInt() != 0);

        long currentTime = SystemClock.uptimeMillis();
        // Runs the model once with the mode just read.
        updateModel(currentTime);

        key = new DspParams.ParamKey("app_config", 10);
        params.subscribe(key, listener);

        /* Force-set enabled */
        try {
            // Visibility comes from app_config index 10; if it cannot be read, the error is logged
            // and enabled keeps its previous value.
            enabled = (params.peekIntKey(key) != 0);
        } catch (Exception e) {
            AppLog.errorWithThrowable(getClass().getName(),
                                      "Could not get mShowThisView", e);
        }

        /* Register with the signal interpreter, if there is one. */
        SignalInterpreter interpreter =
            SignalInterpreter.peekInstance();
        // A missing interpreter is reported through AppLog.check, and the registration is then
        // skipped.
        AppLog.check(interpreter != null);

        if (interpreter != null) {
            interpreter.registerListener(this);
        }
    }
}
