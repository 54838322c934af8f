/*
 * Draws a tuner panel with the current note symbol, optional edge arrows, a visualizer and a
 * fading rotated status message. It also keeps the Hz and cents readouts in the surface's text
 * widget 6 up to date. init must run first: it subscribes to parameters, seeds the two readout
 * flags and builds the paint, note renderer and note slot. updateCoords lays out the geometry and
 * marks the readout text for resizing. update copies the latest signal state into the surface each
 * frame and refreshes the readouts and in-tune flag, and draw then renders from that state.
 * Readout values are cached so their text is rebuilt only when the value changes.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.TemperamentTable;
import app.tuning.SignalInterpreter;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

public class StatusOverlay extends PanelWidget implements DspParams.ParamListener {

    /**
     * The two app_config indices read back right after subscribing in init; onSettingChanged maps
     * them into configFlags.
     */
    private static final byte[] CONFIG_INDICES = {9, 12};

    private boolean analyzing;
    private Paint arrowPaint;
    /**
     * Slot 0 mirrors app_config index 9 and gates the Hz readout; slot 1 mirrors index 12 and
     * gates the cents readout. Zero hides the readout.
     */
    private int[] configFlags;
    private int height;
    private Paint textPaint;
    private String statusText;
    private Theme theme;
    /**
     * Uptime deadline for the status message; draw compares it against SystemClock.uptimeMillis,
     * the same clock showStatus uses.
     */
    private long statusUntil;
    private int statusDuration;
    /**
     * Set by updateCoords and consumed once by the next update, which resizes and refills the
     * readout text.
     */
    private boolean textPending;
    private VisualizerView visualizer;
    private boolean visualizerOn;
    private int lastFrameTime;
    private OffsetTracker offsets;
    private OffsetTracker.OffsetPoint noteOffset;
    private NoteRenderer noteRenderer;
    private NoteRenderer.NoteSlot noteSlot;
    private int lastNoteIndex;
    private boolean largeNotation;
    private boolean resizing;
    private Path leftArrow;
    private Path rightArrow;
    private Rect textBounds;
    private OffsetTracker.OffsetPoint visualizerCenter;
    private char[] freqBuf;
    private char[] hzBuf;
    private int lastNoteColor;
    private int width;
    private int minSize;
    /**
     * Cached readout values; 1E06 is the "nothing shown" sentinel. They start at 1.000001E06,
     * which differs from both the sentinel and any real value, so the first update always writes
     * the text.
     */
    private double lastHzValue;
    private double lastCentsValue;
    private DspParams params;

    public StatusOverlay() {
        offsets = new OffsetTracker();
        noteOffset = offsets.newPoint();
        noteRenderer = null;
        noteSlot = null;
        lastNoteIndex = -1000;
        visualizer = new VisualizerView();
        textBounds = new Rect();
        configFlags = new int[2];
        analyzing = false;
        lastHzValue = 1.000001E06;
        lastCentsValue = 1.000001E06;
        visualizerCenter = offsets.newPoint();
        visualizerOn = false;
        largeNotation = false;
        freqBuf = new char[32];
        hzBuf = new char[32];
    }

    /**
     * Cents come from stateInfo.gain. In manual note mode, 100 cents are added per note between
     * the detected channel and the chosen note: gain 5, channel 60, manual 58 gives 5 + 200 = 205
     * C.
     */
    private void updateCentsText(DaTunaViewSurface surface, long time, SignalInterpreter.SignalState stateInfo) {
        double absCents;
        TextWidget freqText = (TextWidget) surface.getWidget(6);

        ErrorBarView errorBar = (ErrorBarView) surface.getWidget(4);
        // Resets the error bar before the branch below sets its real values.
        errorBar.setData(0.0, 0.0, 1);

        float gain = stateInfo.gain;
        double centsOffset = gain;
        absCents = gain;
        if (surface.manualNoteMode) {
            centsOffset += (stateInfo.channel - surface.manualNoteIndex) * 100.0;
            absCents += (stateInfo.channel - surface.manualNoteIndex) * 100.0;
            errorBar.setData(centsOffset, absCents, 1);
        } else {
            errorBar.setData(centsOffset, absCents, 1);
        }

        // Only the readout is hidden when the flag is off; the error bar above already received
        // the real value.
        if (configFlags[1] == 0) {
            absCents = 1E06;
        }

        // Exact double comparison, so the string is rebuilt only when the value differs from the
        // last one written.
        if (lastCentsValue != absCents) {
            if (absCents == 1E06) {
                freqText.setRightText("");
            } else {
                // formatDecimal fills freqBuf and returns the length, and " C" is appended after
                // it. The trailing zero is not copied, because the String takes only len chars.
                // The 32-char buffer must hold the digits plus the suffix.
                int len = FrequencyMath.formatDecimal(absCents, true, true, 1, freqBuf);
                freqBuf[len++] = ' ';
                freqBuf[len++] = 'C';
                freqBuf[len] = 0;
                String str = new String(freqBuf, 0, len);
                freqText.setRightText(str);
            }
            lastCentsValue = absCents;
        }
    }

    /**
     * The pitch is rounded to a tenth of a hertz, so 440.04 becomes 4400.4, rounds to 4400, and
     * gives 440.0. The readout therefore changes only when that tenth changes.
     */
    private void updateHzText(DaTunaViewSurface surface, long time, SignalInterpreter.SignalState stateInfo) {
        double hz = 1E06;
        TextWidget freqText = (TextWidget) surface.getWidget(6);

        if (configFlags[0] != 0) {
            hz = Math.round(stateInfo.pitchHz * 10.0) / 10.0;
        }

        if (lastHzValue != hz) {
            if (hz == 1E06) {
                freqText.setLeftText("");
            } else {
                int len = FrequencyMath.formatDecimal(hz, false, true, 1, hzBuf);
                hzBuf[len++] = ' ';
                hzBuf[len++] = 'H';
                hzBuf[len++] = 'z';
                hzBuf[len] = 0;
                String str = new String(hzBuf, 0, len);
                freqText.setLeftText(str);
            }
            lastHzValue = hz;
        }
    }

    /**
     * Picks one of four theme scales from visualizer state and notation size, then sizes the note
     * square from minSize. For example, minSize 300 with scale 0.5 gives 150. minSize comes from
     * the latest updateCoords and is 0 before it runs.
     */
    private void applyNoteScale(boolean isMeasuringMode, boolean largeMode) {
        float scale;
        if (!isMeasuringMode) {
            scale = largeMode ? theme.mNoteStrobeOffLargeNotationTextScale : theme.mNoteStrobeOffTextScale;
        } else {
            scale = largeMode ? theme.mNoteStrobeOnLargeNotationTextScale : theme.mNoteStrobeOnTextScale;
        }
        int size = Math.round(minSize * scale);
        noteRenderer.updateSize(size, size, resizing);
    }

    /**
     * noteSlot is cleared only 200 ms later on the UI thread, so draw calls arriving in that
     * window still find it non-null.
     */
    @Override public void destroy() {
        AppLog.setUiTarget(null);
        noteRenderer.release();
        MainActivity.getInstance().postToUiDelayed(new Runnable() {
            @Override public void run() {
                noteSlot = null;
            }
        }, 200);
    }

    /**
     * Paint order is arrows, visualizer, note and then the status text, so the message lies on
     * top. In automatic mode this also feeds the pitch to bar widget 3.
     */
    @Override public void draw(Canvas canvas, long currentTime) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null) {
            return;
            }
        SignalInterpreter.SignalState stateInfo = surface.signalState;
        if (leftArrow != null) {
            canvas.drawPath(leftArrow, arrowPaint);
        }
        if (rightArrow != null) {
            canvas.drawPath(rightArrow, arrowPaint);
        }
        visualizer.draw(canvas, currentTime, stateInfo);

        if (surface.manualNoteMode) {
            // Manual mode shows the note the user picked instead of the detected channel.
            noteSlot.layoutNote(surface.manualNoteIndex, false);
        } else {
            noteSlot.layoutNote(surface.signalState.channel, false);
        }
        noteSlot.draw(canvas, noteOffset.x, noteOffset.y);

        if (!surface.manualNoteMode) {
            RightHandBarView bar = (RightHandBarView) surface.getWidget(3);
            if (bar != null) {
                bar.setPitch(stateInfo.pitchHz, stateInfo.maxHz, stateInfo.channel);
            }
        }

        // Alpha fades linearly with the time left. With a duration of 2000 ms and 500 ms
        // remaining, 0.25 × 255 = 63.75 truncates to 63. Once the deadline passes, the message is
        // dropped.
        if (statusText != null) {
            long now = SystemClock.uptimeMillis();
            int remaining = (int) (statusUntil - now);
                if (remaining < 0) {
                statusText = null;
                } else {
                    canvas.save();
                // The pivot is the panel's right edge at mid-height. Rotating by -90° makes the
                // text run bottom to top along that edge.
                float cx = offsets.offsetX + width;
                float cy = offsets.offsetY + height / 2;
                    textPaint.getTextBounds(statusText, 0, statusText.length(), textBounds);
                canvas.translate(cx, cy);
                    canvas.rotate(-90.0f, 0.0f, 0.0f);
                int alpha = (int) ((remaining / (float) statusDuration) * 255.0);
                int color = Color.argb(alpha, Color.red(theme.mStatusColorInt), Color.green(theme.mStatusColorInt), Color.blue(theme.mStatusColorInt));
                    textPaint.setColor(color);
                // Offsetting by half the measured bounds centres the message on the pivot in the
                // rotated frame.
                canvas.drawText(statusText, -textBounds.width() / 2, -textBounds.height() / 2, textPaint);
                canvas.translate(-cx, -cy);
                    canvas.restore();
                }
            }
        }

    /**
     * Subscribes this listener to app_state, app_config indices 0 to 18, ref_freq and temperament.
     * It then seeds configFlags and builds the text paint, visualizer settings and note slot.
     */
    @Override public void init(DspParams dspParams, Context context) {
        params = dspParams;
        AppLog.setUiTarget(this);
        theme = AppPreferences.getCurrentTheme();

        dspParams.subscribeAll("app_state", this);

        DspParams.ParamKey configKey = new DspParams.ParamKey("app_config", 0);
        // A byte counter running from 0 to 18 inclusive, which covers 19 indices.
        for (byte i = 0; i <= 18; i++) {
            configKey.index = i;
            dspParams.subscribe(configKey, this);
        }
        dspParams.subscribe(new DspParams.ParamKey("ref_freq", 0), this);
        dspParams.subscribe(new DspParams.ParamKey("temperament", 0), this);

        configKey = new DspParams.ParamKey("app_config", (byte) 9);
        for (byte i = 0; i < CONFIG_INDICES.length; i++) {
            configKey.index = CONFIG_INDICES[i];
            // subscribe returns the current Param, which goes straight to onSettingChanged so
            // configFlags hold real values before the first frame.
            onSettingChanged(dspParams, dspParams.subscribe(configKey, this));
        }

        configKey.index = (byte) 14;
        dspParams.subscribe(configKey, this);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(-1);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(8.0f);
        textPaint.setStyle(Paint.Style.FILL);

        visualizer.loadSettings(dspParams, context);
        visualizerOn = visualizer.isEnabled();

        // updateCoords, update, draw and applyNoteScale all dereference noteRenderer or noteSlot,
        // so they depend on this having run.
        noteRenderer = new NoteRenderer();
        noteSlot = noteRenderer.createNote();
        noteSlot.setTertiaryTypeface(theme.mNoteSymbolTypeface);
        noteSlot.setSecondaryTypeface(theme.mNoteSuperscriptTypeface);
        noteSlot.setPrimaryTypeface(theme.mNoteSubscriptTypeface);
        noteSlot.setBSizeScale(theme.mNoteSuperscriptRatio);
        noteSlot.setCSizeScale(theme.mNoteSubscriptRatio);
            }

    /**
     * Locks the size of widget 5. If a temperament monitor exists, it also points
     * signalState.channel at the note found for 440 Hz. Always returns false.
     */
    @Override
    public boolean updatePosition(int colorIndex) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        TextWidget freqText = (TextWidget) surface.getWidget(6);
        freqText.setTypeface(theme.mFrequencyTypeface);

        ((TextWidget) surface.getWidget(5)).setSizeLocked(true);

        TemperamentTable temperament = TemperamentTable.getMonitor();
        if (temperament != null) {
            double freq = 440.0;
            int index = temperament.findNote(freq, null);
            surface.signalState.channel = index;
        }
        return false;
    }

    /**
     * Per-frame update: pulls the interpreter's state, refreshes the readouts, note colour and
     * in-tune flag, and redoes the readout layout after a resize.
     */
    @Override public void update(long currentTime) {
        boolean measuring;
        TextWidget freqText;
        int i;

        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null) {
            return;
        }

        // Milliseconds since the previous update, passed to the visualizer. On the first call
        // lastFrameTime is still 0.
        int delta = (int) (currentTime - lastFrameTime);

        // Starts from the previous inTune value, so the flag keeps its old value whenever there is
        // no monitor or no active signal.
        measuring = surface.inTune;

        SignalInterpreter.SignalState stateInfo = surface.signalState;

        // A toggled visualizer changes which theme scale applies, so the note is resized.
        if (visualizer.hasChanged()) {
            visualizerOn = visualizer.isEnabled();
            largeNotation = TemperamentTable.isFlagSet();
            applyNoteScale(visualizerOn, largeNotation);
        }

        SignalInterpreter monitor = SignalInterpreter.peekInstance();

        if (monitor != null) {
            // Copies into the surface's shared signalState, which draw and other widgets then
            // read.
            monitor.copyStateTo(stateInfo);

            updateHzText(surface, currentTime, stateInfo);
            updateCentsText(surface, currentTime, stateInfo);

            if (stateInfo.isActive) {
                try {
                    // In tune when the absolute gain is within the tolerance: gain -3.2 with
                    // tolerance 5 counts as in tune.
                    measuring = Math.abs(stateInfo.gain) <= surface.inTuneTolerance;
                    if (!visualizerOn) {
                        if (surface.manualNoteMode) {
                            if (lastNoteIndex != surface.manualNoteIndex) {
                                lastNoteIndex = surface.manualNoteIndex;
                            }
                            } else {
                            if (lastNoteIndex != stateInfo.channel) {
                                lastNoteIndex = stateInfo.channel;
                            }
                        }
                    }
                    visualizer.update(currentTime, stateInfo, delta);
                } catch (Exception e) {
                    // Errors here are logged and skipped, so the colour, flag and resize steps
                    // below still run this frame.
                    AppLog.warningWithException(null, "Exception processing stateInfo.mIsAnalyzing", e);
                }
            }
        }

        // The colour is pushed to the note slot only when it differs from the last one applied.
        i = surface.noteColor;
        if (i != lastNoteColor) {
            lastNoteColor = i;
            noteSlot.setColor(lastNoteColor);
        }

        boolean active = stateInfo.isActive;
        if (active != analyzing) {
            analyzing = active;
        }

        surface.inTune = measuring;

        // After a layout, relayout sizes the text to fit the widest expected strings and the size
        // is then locked. The cached Hz and cents values are then put back.
        if (textPending) {
            freqText = (TextWidget) surface.getWidget(6);
            freqText.setTypeface(theme.mFrequencyTypeface);
            freqText.setLeftText("2000 Hz");
            freqText.setRightText("+99.9 C");
            freqText.relayout();
            freqText.setSizeLocked(true);
            // The Hz side checks the flag, while the cents side below checks the sentinel, since
            // updateCentsText stores 1E06 when its flag is off.
            if (configFlags[0] == 0) {
                freqText.setLeftText("");
            } else {
                i = FrequencyMath.formatDecimal(lastHzValue, false, true, 1, hzBuf);
                hzBuf[i++] = ' ';
                hzBuf[i++] = 'H';
                hzBuf[i++] = 'z';
                hzBuf[i] = 0;
                String str = new String(hzBuf, 0, i);
                freqText.setLeftText(str);
            }
            if (lastCentsValue == 1E06) {
                freqText.setRightText("");
            } else {
                i = FrequencyMath.formatDecimal(lastCentsValue, true, true, 1, freqBuf);
                freqBuf[i++] = ' ';
                freqBuf[i++] = 'C';
                freqBuf[i] = 0;
                String str = new String(freqBuf, 0, i);
                freqText.setRightText(str);
            }
            textPending = false;
        }

            // Truncated to int; the next frame's delta is measured against this.
            lastFrameTime = (int) currentTime;
        }

    /**
     * Returns false and changes nothing while no surface exists. Otherwise it lays out the note,
     * status text size, visualizer and edge arrows, and flags the readout text for update.
     */
    @Override public boolean updateCoords(PanelWidget.Bounds bounds, PanelWidget.Dimensions size, long currentTime) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null) {
            return false;
        }
        super.updateCoords(bounds, size, currentTime);
        if (surface != null) {
            noteRenderer.relayout();
        }
        width = size.width;
        height = size.height;
        textPending = true;
        // Passed to noteRenderer.updateSize through applyNoteScale and reset to false at the end,
        // so only the layout pass reports resizing.
        resizing = true;
        largeNotation = TemperamentTable.isFlagSet();
        // Large notation uses its own set of theme offsets for each of the three note parts.
        noteSlot.setAnchorA(!largeNotation ? theme.mNoteSymbolTranslate : theme.mNoteSymbolLargeNotationTranslate);
        noteSlot.setAnchorB(!largeNotation ? theme.mNoteSuperscriptTranslate : theme.mNoteSuperscriptLargeNotationTranslate);
        noteSlot.setAnchorC(!largeNotation ? theme.mNoteSubscriptTranslate : theme.mNoteSubscriptLargeNotationTranslate);
        offsets.shiftOffset(bounds.left, bounds.top);
        // The note and visualizer scale from the smaller side, so they fit both portrait and
        // landscape panels.
        minSize = Math.min(height, width);
        noteOffset.setRelativeX(width / 2);
        noteOffset.setRelativeY(height / 2);
        applyNoteScale(visualizer.isEnabled(), largeNotation);
        SignalInterpreter.SignalState stateInfo = surface.signalState;
        if (stateInfo != null) {
            noteSlot.layoutNote(stateInfo.channel, true);
        }

        // Pick the largest text size at which both messages fit the rotated panel
        String proMessage = surface.getContext().getString(R.string.sorry_go_pro_for_pitch_pipe);
        float sampleSize = 0.0f;
        float proSize = 0.0f;
        for (int i = 0; i < 2; i++) {
            String text;
            if (i == 0) {
                text = "Auto Tuner + Pitch Pipe @ 10000Hz";
            } else {
                text = proMessage;
            }
            textPaint.setTextSize(100.0f);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Text is measured at size 100. Because the text is rotated, its width must fit in 90%
            // of the panel height and its height in 12% of the panel width. For example, height
            // 800, width 200 and bounds 1000×60 give min(0.72, 0.4), so a size of 40.
            float fit = Math.min(0.9f / ((float) textBounds.width() / height), 0.12f / ((float) textBounds.height() / width));
            if (i == 0) {
                sampleSize = fit * 100.0f;
            } else {
                proSize = fit * 100.0f;
            }
        }
        // Taking the smaller size lets either message fit, whichever one showStatus later
        // receives.
        textPaint.setTextSize(Math.min(sampleSize, proSize));

        visualizerCenter.setRelativeX(width * 0.5f);
        visualizerCenter.setRelativeY(height * 0.5f);
        // The visualizer radius is 40% of the smaller side.
        float radius = minSize * 0.8f / 2.0f;
        visualizer.setGeometry(visualizerCenter, radius, 0.15f);

        arrowPaint = new Paint();
        arrowPaint.setStrokeWidth(2.0f);
        arrowPaint.setColor(-12303292);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setAntiAlias(true);

        float top = offsets.offsetY;
        int panelHeight = height;
        float midY = top + panelHeight / 2.0f;
        // The arrow is 3% of the smaller side deep and 4 times that tall, centred vertically. A
        // 300 px side gives 9 px deep by 36 px tall.
        float arrowSize = Math.min(width, panelHeight) * 0.03f;
        float halfSpan = 2.0f * arrowSize;
        float arrowTop = midY - halfSpan;
        float arrowBottom = halfSpan + midY;
        // Each edge arrow is shown only while its config flag is off
        for (int side = 0; side < 2; side++) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            if (side == 0) {
                leftArrow = null;
                DspParams.ParamKey key = new DspParams.ParamKey("app_config", 10);
                if (params.getValue(key) == 0) {
                    // Inset by 1 px from the left edge, with the tip pointing inward to the right.
                    float edgeX = offsets.offsetX + 1.0f;
                    path.moveTo(edgeX, arrowTop);
                    path.lineTo(edgeX, arrowBottom);
                    path.lineTo(edgeX + arrowSize, midY);
                    path.lineTo(edgeX, arrowTop);
                    leftArrow = path;
                }
            } else {
                rightArrow = null;
                DspParams.ParamKey key = new DspParams.ParamKey("app_config", 11);
                if (params.getValue(key) == 0) {
                    // Inset by 1 px from the right edge, with the tip pointing inward to the left.
                    float edgeX = offsets.offsetX + width - 1.0f;
                    path.moveTo(edgeX, arrowTop);
                    path.lineTo(edgeX, arrowBottom);
                    path.lineTo(edgeX - arrowSize, midY);
                    path.lineTo(edgeX, arrowTop);
                    rightArrow = path;
                }
            }
        }
        resizing = false;
        return true;
    }

    /**
     * Touches are never consumed here.
     */
    @Override public boolean onTouch(float x, float y, MotionEvent event) {
        return false;
    }


        /**
         * Replaces any message already showing and restarts its fade from full alpha; draw handles
         * the fade and removal.
         */
        public void showStatus(String message, int durationMs) {
            statusText = message;
        statusUntil = SystemClock.uptimeMillis() + durationMs;
        statusDuration = durationMs;
    }

    /**
     * The app_state value is read and discarded. Only app_config indices 9 and 12 change state
     * here; every other index is ignored, and the readouts pick up the change on the next update.
     */
    @Override
    public void onSettingChanged(DspParams settings, DspParams.Param param) {
        if (param.getName().equals("app_state")) {
            param.value.getByte();
        } else if (param.getName().equals("app_config")) {
            int idx = param.index;
            if (idx == 9) {
                configFlags[0] = param.value.getByte();
            } else if (idx == 12) {
                configFlags[1] = param.value.getByte();
            }
        }
    }
}
