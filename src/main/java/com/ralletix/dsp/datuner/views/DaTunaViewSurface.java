/*
 * A custom View that draws the tuner display through a root CompositeWidget holding six child
 * panels. It lays them out again whenever its size changes and redraws each frame at the interval
 * taken from params. It subscribes to app_state and to several app_config entries to keep
 * screen-on, tolerance, colours and frame rate current. It handles note bar commands by switching
 * manual note mode, configuring the native lock filter and updating the lock notices. A static
 * weak reference tracks the newest instance, and an instance that is no longer current stops its
 * frame loop.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.tuner.dsp.DspParams;
import app.tuner.dsp.EventDispatcher;
import app.tuner.dsp.TemperamentTable;
import app.tuning.SignalInterpreter;
import com.cyrolin.dsp.datuna.R;
import com.cyrolin.dsp.dspnative.NativeMethods;

import java.lang.ref.WeakReference;

/**
 * The tuner screen. Panel 0 is the whole surface; PaintCache.layoutSurface places panels 1..6
 * (1 StatusOverlay, 2 SensitivityView, 3 RightHandBarView, 4 ErrorBarView, 5/6 TextWidget). Each
 * frame updates and draws them from SignalInterpreter's state; touches go to the panel under them.
 * It also receives the note bar's lock and pitch-pipe commands for the manual note mode and the
 * status messages.
 */
public class DaTunaViewSurface extends View implements DspParams.ParamListener, EventDispatcher.Receiver {

    /**
     * Weak, so the static field never keeps a discarded view and its context alive; volatile, so a
     * reader on another thread sees the newest assignment.
     */
    private static volatile WeakReference<DaTunaViewSurface> current = new WeakReference<>(null);

    /**
     * signalState, inTune and noteColor are read by onDraw every frame to choose the note colour.
     */
    public SignalInterpreter.SignalState signalState = new SignalInterpreter.SignalState();
    public boolean manualNoteMode;
    public int manualNoteIndex;
    public boolean inTune;
    public float inTuneTolerance;
    public int noteColor = Color.WHITE;
    public int dynamicColor = Color.WHITE;

    // In-tune, sharp and flat colours (app_config 16, 3 and 4); the refresh rate is app_config 14.
    private int intuneColor, sharpColor, flatColor, frameMs;
    /**
     * Index 0 is the root and 1..6 are its children, the same indices bounds and dims use.
     */
    private final PanelWidget[] panels = new PanelWidget[7];
    private final CompositeWidget root;
    private final PanelWidget.Bounds[] bounds = new PanelWidget.Bounds[7];
    private final PanelWidget.Dimensions[] dims = new PanelWidget.Dimensions[7];
    private final LockStatusNotifier lockNotifier = new LockStatusNotifier();
    /**
     * Both start at 0, so the first draw with a non-zero size lays the panels out.
     */
    private int laidOutWidth, laidOutHeight;

    public DaTunaViewSurface(Context context, DspParams params) {
        super(context);
        // The newest surface becomes current, which makes any earlier surface stop drawing.
        current = new WeakReference<>(this);
        CompositeWidget.Child[] children = new CompositeWidget.Child[7];
        PanelWidget[] widgets = {new StatusOverlay(), new SensitivityView(), new RightHandBarView(), new ErrorBarView(),
                new TextWidget(), new TextWidget()};
        // Slot 0 of children stays empty; the root itself fills panels[0].
        for (int i = 1; i < 7; i++) {
            children[i] = new CompositeWidget.Child(panels[i] = widgets[i - 1]);
            bounds[i] = new PanelWidget.Bounds();
            dims[i] = new PanelWidget.Dimensions();
        }
        bounds[0] = new PanelWidget.Bounds();
        dims[0] = new PanelWidget.Dimensions();
        panels[0] = root = new CompositeWidget(children);
        root.setBoundsAndDimensions(bounds, dims);
        root.init(params, context);
        root.updatePosition(0);
        ((SensitivityView) panels[2]).onAttach(params);
        ((RightHandBarView) panels[3]).setCommandListener(this);

        params.subscribeAll("app_state", this);
        // Each subscription's current value is applied at once through onPrefChanged, so the
        // colours and the frame interval are set before the first draw.
        for (int index : new int[]{1, 3, 4, 14, 16})
            onPrefChanged(params, params.subscribe(new DspParams.ParamKey("app_config", index), this));
    }

    public static DaTunaViewSurface getInstance() {
        return current.get();
    }

    public PanelWidget getWidget(int index) {
        return panels[index];
    }

    /**
     * Safe to call from any thread.
     */
    public void invalidateSurface() {
        postInvalidate();
    }

    public void release() {
        // Clears the reference only if no newer surface has replaced this one.
        if (current.get() == this)
            current = new WeakReference<>(null);
        root.destroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A surface that is no longer current returns without posting another frame, which ends
        // its frame loop.
        if (current.get() != this)
            return;
        long now = SystemClock.uptimeMillis();
        if (getWidth() != laidOutWidth || getHeight() != laidOutHeight) {
            laidOutWidth = getWidth();
            laidOutHeight = getHeight();
            PaintCache.layoutSurface(this, bounds, dims, laidOutWidth, laidOutHeight);
            root.updateCoords(bounds[0], dims[0], now);
        }
        // The note colour follows the error: in tune, sharp or flat.
        int color = !signalState.isActive ? noteColor : inTune ? intuneColor : signalState.gain > 0 ? sharpColor : flatColor;
        // The shared paint is changed only when the chosen colour differs from the last one
        // applied.
        if (color != dynamicColor)
            PaintCache.getInstance().setPaintColor(noteColor = dynamicColor = color);
        canvas.drawRect(0, 0, laidOutWidth, laidOutHeight, PanelWidget.defaultPaint);
        root.update(now);
        root.draw(canvas, now);
        // Schedules the next frame; e.g. app_config 14 set to 30 gives 1000 / 30 = 33 ms.
        postInvalidateDelayed(frameMs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch also forces a redraw, so the panels react without waiting for the next
        // frame.
        root.onTouch(event.getX(), event.getY(), event);
        invalidate();
        return true;
    }

    @Override
    public void onPrefChanged(DspParams params, DspParams.Param param) {
        if (param.getName().equals("app_state")) {
            // The screen stays on while the tuner runs (4) and may turn off when it pauses (5).
            if (param.value.getInt() == 4 || param.value.getInt() == 5)
                setKeepScreenOn(param.value.getInt() == 4);
            return;
        }
        // Only app_config entries get here, because app_state returned above.
        switch (param.index) {
            case 1: inTuneTolerance = (float) param.value.getDouble(); break;
            case 3: sharpColor = param.value.getInt(); break;
            case 4: flatColor = param.value.getInt(); break;
            // The rate is raised to at least 1, so a rate of 0 gives 1000 ms frames instead of
            // dividing by zero.
            case 14: frameMs = 1000 / Math.max(1, param.value.getInt()); break;
            case 16: intuneColor = param.value.getInt(); break;
        }
    }

    /**
     * Note bar commands: 0 lock at a note (key2 = lock state, 2 = filter lock), 1 unlock, 2 pitch
     * pipe on at a note, 3 pitch pipe off, 12 pitch pipe tapped without pro.
     */
    @Override
    public void onEvent(long time, int what, double key0, double key1, double key2) {
        TemperamentTable table = TemperamentTable.getMonitor();
        // Without a temperament table the frequency is 0 Hz, and that value is passed to the lock
        // notices.
        double hz = table != null ? table.getFrequency((int) key0) : 0;
        switch (what & 0xffffff) {
            case 0:
                manualNoteMode = true;
                manualNoteIndex = (int) key0;
                // A filter lock (key2 = 2) passes 100 as the first setting and any other lock
                // passes 0; the other two settings are the same for both.
                NativeMethods.configureIirLock(key2 == 2 ? 100 : 0, 2, 0.25);
                lockNotifier.setLockState(true, key2 == 2, hz);
                break;
            case 1:
                manualNoteMode = false;
                // Unlocking sets all three lock settings to 0.
                NativeMethods.configureIirLock(0, 0, 0);
                lockNotifier.setLockState(false, false, 0);
                break;
            case 2: lockNotifier.setPitchPipeLock(true, hz); break;
            case 3: lockNotifier.setPitchPipeLock(false, 0); break;
            case 12:
                ((StatusOverlay) panels[1]).showStatus(getContext().getString(R.string.sorry_go_pro_for_pitch_pipe), 3000);
                break;
        }
        // Redraws after every command, whether or not one of the cases matched.
        invalidate();
    }
}
