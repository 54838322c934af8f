/*
 * Draws a tuner visualization from a signal state, either as rings of dots or as arcs. Settings
 * come from app_config parameters, first through loadSettings and later through
 * onPreferenceChanged; changes to mode or style mark the layout dirty. setGeometry must run before
 * update can rebuild, because rebuildLayout reads the center to place dots. update advances the
 * phase or band levels and fades the dots, and draw paints the current state. In mode 0 without
 * circles, update also writes the phase fraction into the caller's spectrumA[0].
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.tuner.dsp.DspParams;
import app.prefs.AppPreferences;
import app.tuning.SignalInterpreter.SignalState;
import com.ralletix.dsp.datuner.utils.Theme;

public class VisualizerView implements DspParams.ParamListener {

    private boolean enabled;
    /**
     * 0 selects the single rotating ring. Any other value is the band count, one ring or arc per
     * band, so it must not exceed the five preallocated slots.
     */
    private int mode;
    private float baseRadius;
    private float dotRadius;
    private float spacing;
    private OffsetTracker.OffsetPoint center;
    private int bandCount;
    /**
     * dirty requests a layout rebuild; changed records that enabled, mode or style was altered and
     * is reported by hasChanged.
     */
    private boolean dirty;
    private boolean changed;

    /**
     * Per-band slots for at most five bands: levels holds brightness from 0 to 255, rings holds
     * circular dot positions and dots holds the arc drawers.
     */
    private Level[] levels = new Level[5];
    private Ring[] rings = new Ring[5];
    private ArcLineDrawer[] dots = new ArcLineDrawer[5];

    private int sampleCount;

    /**
     * True draws dots on circles and false draws arcs; it is set from parameter 17 being 0.
     */
    private boolean circular = false;
    private float lastValue;
    /**
     * phase is a fixed-point angle in which 2^30 units make one turn (phaseScale). phaseStep is
     * added per decay unit, and indexShift with indexMask turns the low 30 bits into a dot index.
     */
    private long phaseStep;
    private int phaseScale;
    private long phase;
    private int indexMask;
    private int indexShift;
    /**
     * The last dot lit by decayRings, walked toward the current phase index so that no dot is
     * skipped between updates.
     */
    private int writeIndex;

    /**
     * spectrumD values below -threshold use colorLow, values above +threshold use colorHigh, and
     * values in between use colorMid.
     */
    private double threshold;

    private int[] colorLow  = new int[3];
    private int[] colorMid  = new int[3];
    private int[] colorHigh = new int[3];
    private int[] currentRgb = new int[3];
    /**
     * Background components, cached for blending and for the inverted colour used in mode 0.
     */
    private int[] backgroundRgb = new int[3];

    private final Paint paint = new Paint();

    private Theme theme;

    private static class Level {
        public int value;
    }

    private static class Dot {
        float x;
        float y;
        int alpha;
    }

    private static class Ring {
        Dot[] dots;
    }

    public VisualizerView() {

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        theme = AppPreferences.getCurrentTheme();

        for (int i = 0; i < rings.length; ++i) {
            rings[i] = new Ring();
            levels[i] = new Level();
            dots[i] = new ArcLineDrawer();
        }

        backgroundRgb[0] = Color.red  (theme.mBackgroundColorInt);
        backgroundRgb[1] = Color.green(theme.mBackgroundColorInt);
        backgroundRgb[2] = Color.blue (theme.mBackgroundColorInt);
    }

    /**
     * About 0.0398 of the loudest band; except for band 0, bands at or below this level are not
     * lit on the rings.
     */
    private static final float FLOOR_GAIN = (float)Math.pow(10, -1.4f);

    /**
     * Updates the single ring used when no band mode is set.
     */
    private void decayRings(SignalState signal, int decayStep) {
        
        // Returns until rebuildLayout has allocated the dots.
        if (rings == null || rings[0].dots == null)
           return;
        
        // The cast keeps the low 32 bits, and the shift and mask read the bits just below bit 30.
        // For example, with 16 dots indexShift is 26, so a phase of 3·2^28 gives index 12.
        int value = (int)phase;
        int dotCircleIndex = (value >> indexShift) & indexMask;

        // Update dot decay levels
        for (int i = 0; i < sampleCount; ++i) {
            // Fades each dot by decayStep, clamping at 0 so alpha never goes negative.
            int alpha = rings[0].dots[i].alpha;
            if ( alpha > decayStep )
                rings[0].dots[i].alpha = alpha - decayStep;
            else
                rings[0].dots[i].alpha = 0;
        }
        
        // Light up the dots passed since the last update
        double phaseStepDiff = (double)phaseStep - (double)0;
        // phaseStep is a long, so this only tests that it is nonzero; its sign sets the walk
        // direction so that every dot passed since the last call is lit.
        if (phaseStepDiff > 0.1 || phaseStepDiff < -0.1) {
            if (phaseStep < 0) {
                while (writeIndex != dotCircleIndex) {
                    --writeIndex;
                    writeIndex &= indexMask;
                    rings[0].dots[writeIndex].alpha = 255;
                }
            }
            else {
                while (writeIndex != dotCircleIndex) {
                    ++writeIndex;
                    writeIndex &= indexMask;
                    rings[0].dots[writeIndex].alpha = 255;
                }
            }
        }

        // Also lights a block of a quarter of the ring starting at the current index, for example
        // 4 of 16 dots.
        for (int i = 0; i < (int)(sampleCount / (1.f * 4)); ++i) {
            int index = (dotCircleIndex + i) & indexMask;
            rings[0].dots[index].alpha = 255;
        }
        
    }
    
    /**
     * Updates the dot levels of the concentric rings from the band spectrum.
     */
    private void updateRings(SignalState signal, int decayStep, double noiseFloor) {

        // Skip when the gain is out of range
        if (Math.abs(signal.gain) > 40) {
            return;
        }

        // Update dot decay levels
        for (int band = 0; band < bandCount; ++band) {
            // Fades every dot of every band before new hits are drawn, so a band that stops being
            // lit dims out.
            for (int i = 0; i < sampleCount; ++i) {
                int alpha = rings[band].dots[i].alpha;
                if ( alpha > decayStep )
                    rings[band].dots[i].alpha = alpha - decayStep;
                else
                    rings[band].dots[i].alpha = 0;
            }
        }

        for (int band = 0; band < bandCount; ++band) {
            // Quantize
            if (signal.spectrumC[band] > 0 && (band == 0 || noiseFloor < signal.spectrumC[band])) {
                // The spacing between the band+1 clusters, rounded to whole dots; for example, 32
                // dots and band 2 give round(10.67) = 11.
                float multiplier = (int)(1.f / (band + 1) * sampleCount + 0.5);
                // spectrumA rotates the pattern, and a value of 1 shifts it by one full spacing.
                // For example, band 1 with 32 dots and 0.5 starts at dot 8, so clusters land on
                // 8–11 and 24–27.
                float value = signal.spectrumA[band] * multiplier;

                for (int i = 0; i <= band; ++i) {
                    int index = (int)(value + 0.5) & indexMask;
                    value += multiplier;
                    rings[band].dots[index].alpha = levels[band].value;
                    // Each cluster covers the index and the next three dots, wrapping through
                    // indexMask; k = 0 repeats the assignment above.
                    for (int k = 0; k < 4; ++k) {
                        rings[band].dots[(index + k) & indexMask].alpha = levels[band].value;
                    }
                }
            }
        }
    }

    private void rebuildLayout() {

        // Skips the work unless settings or geometry have changed.
        if (!dirty) return;

        float piece;
        if (mode == 0) {
            bandCount = 1;
            piece = spacing * baseRadius;
            dotRadius = 0.9f * piece;
        }
        else {
            bandCount = mode;
            // Bands share the spacing, divided by at least 2. For example, spacing 0.1, radius 100
            // and mode 3 give piece 3.33 and dotRadius 3.0.
            piece = spacing * baseRadius / Math.max(2, mode);
            dotRadius = 0.9f * piece;
        }

        // Dot count grows with band count: 16 for one band, 32 for two or three, and 64 otherwise.
        // It is a power of two so that indexMask can wrap indices.
        int intExp = 6;
        if (bandCount == 0 || bandCount == 1) {
            intExp = 4;
        }
        else if (bandCount == 2 || bandCount == 3) {
            intExp = 5;
        }

        sampleCount = (1 << intExp);
        indexMask = sampleCount - 1;
        // Maps the top intExp bits of the 30-bit phase to a dot index.
        indexShift = 30 - intExp;

        phaseScale = 1 << 30;

        float dotDistance = 2 * piece;
        // Rings are centred on baseRadius, two pieces apart; for example, three bands give offsets
        // -1, 0 and +1.
        int firstRingOffset = 0 - (bandCount / 2);
        if (circular) {
            // A negative step places successive dots at decreasing angles from angle 0, making one
            // full turn per ring.
            double angleStep = -2 * Math.PI / sampleCount;
            for (int i = 0; i < bandCount; ++i) {
                float dist = this.baseRadius + (firstRingOffset + i) * dotDistance;
                rings[i].dots = new Dot[sampleCount];
                double ang = 0;
                for (int j = 0; j < sampleCount; ++j) {
                    rings[i].dots[j] = new Dot();
                    rings[i].dots[j].x = (float) (Math.cos(ang) * dist) + center.x;
                    rings[i].dots[j].y = (float) (dist * Math.sin(ang)) + center.y;
                    ang += angleStep;
                }
            }
        }
        else {
            for (int i = 0; i < bandCount; ++i) {
                float dist = this.baseRadius + (firstRingOffset + i) * dotDistance;
                // Each arc drawer gets the ring diameter as its size and twice the dot radius as
                // its stroke. The span shrinks with band index: 0.55, 0.275, and so on.
                dots[i].setGeometry(dist * 2, dist * 2, center.x, center.y, dotRadius * 2);
                dots[i].setArcSpan(1.f * 0.55f / (i + 1));
            }
        }

        dirty = false;
    }

    private void blendColor(SignalState signal, int index) {
        if (signal.spectrumD[index] < -threshold) {
            System.arraycopy(colorLow, 0, currentRgb, 0, currentRgb.length);
        }
        else if (signal.spectrumD[index] > threshold) {
            System.arraycopy(colorHigh, 0, currentRgb, 0, currentRgb.length);
        }
        else {
            System.arraycopy(colorMid, 0, currentRgb, 0, currentRgb.length);
        }

        for (int c = 0; c < currentRgb.length; ++c) {
            // Moves from the background toward the chosen colour by level/256. For example,
            // background 0 and colour 200 give 100 at level 128, and 199 at level 255 because of
            // integer division.
            currentRgb[c] = backgroundRgb[c] + ((currentRgb[c] - backgroundRgb[c]) * levels[index].value / 256);
        }
    }

    public void draw(Canvas canvas, long time, SignalState signal) {

        try {

            if (!enabled) {
                // Keeps lastValue tracking the pitch while disabled, so update recomputes
                // phaseStep only after a later pitch change.
                lastValue = signal.pitchHz;
                return;
            }

            if (!signal.isActive) {
                return;
            }

            if (circular) {
                // Returns until the ring dots have been built.
                if (rings == null) return;
                if (rings[0].dots == null) return;
                if (rings[0].dots[0] == null) return;

                for (int i = 0; i < bandCount; ++i) {
                    for (int j = 0; j < sampleCount; ++j) {

                        // Alpha only decides whether a dot is drawn. Its brightness comes from the
                        // band level in blendColor, and it is always painted opaque.
                        int alpha = rings[i].dots[j].alpha;
                        if (alpha <= 0) {
                            continue;
                        }

                        if (alpha > 0) {

                            if (mode != 0) {
                                blendColor(signal, i);
                            }
                            else {
                                // Mode 0 uses the inverted background; for example, background
                                // 30,30,30 gives 225,225,225.
                                currentRgb[0] = 255 - backgroundRgb[0];
                                currentRgb[1] = 255 - backgroundRgb[1];
                                currentRgb[2] = 255 - backgroundRgb[2];
                            }

                            int rgb = Color.argb(255, currentRgb[0], currentRgb[1], currentRgb[2]);
                            float x = rings[i].dots[j].x;
                            float y = rings[i].dots[j].y;
                            paint.setColor(rgb);
                            canvas.drawCircle(x, y, dotRadius, paint);
                        }
                    }
                }
            }
            else {
                // Returns until the arc drawers have points.
                if (dots == null) return;
                if (dots[0].points == null) return;

                for (int i = 0; i < bandCount; ++i) {
                    if (mode != 0) {
                        blendColor(signal, i);
                    }
                    else {
                        currentRgb[0] = 255 - backgroundRgb[0];
                        currentRgb[1] = 255 - backgroundRgb[1];
                        currentRgb[2] = 255 - backgroundRgb[2];
                    }

                    int rgb = Color.argb(255, currentRgb[0], currentRgb[1], currentRgb[2]);

                    // Band i passes i+1 positions to its arc drawer, spaced 1/(i+1) apart and
                    // offset by 1 minus spectrumA[i].
                    float pw = 1.f / (i + 1);
                    float length = (1.f - signal.spectrumA[i]) * pw;
                    for (int j = 0; j <= i; ++j) {
                        dots[i].draw(canvas, length, rgb);
                        length += pw;
                    }
                }
            }
        }
        catch(Exception e) {
            // Drawing errors are ignored
        }
    }

    public void loadSettings(DspParams ps, Context context) {
        // Settings load only when the pro feature is enabled; otherwise the view keeps its
        // defaults, including being disabled.
        if (AppPreferences.isProEnabled()) {

            // One key object is reused, with its index changed before each subscribe call. Each
            // call passes this view as the listener and returns the parameter whose current value
            // is read.
            DspParams.ParamKey key = new DspParams.ParamKey("app_config", 0);
            key.index = 5;

            this.enabled = (ps.subscribe(key, this).value.intValue() != 0);
            key.index = 6;

            this.mode = ps.subscribe(key, this).value.intValue();
            key.index = 17;

            this.circular = (ps.subscribe(key, this).value.intValue() == 0);
            // Forces a layout rebuild on the next update or setGeometry.
            this.dirty = true;
            this.changed = true;

            int color;
            key.index = 4;
            color = ps.subscribe(key, this).value.intValue();
            colorLow[0] = Color.red(color);
            colorLow[1] = Color.green(color);
            colorLow[2] = Color.blue(color);

            key.index = 16;
            color = ps.subscribe(key, this).value.intValue();
            colorMid[0] = Color.red(color);
            colorMid[1] = Color.green(color);
            colorMid[2] = Color.blue(color);

            key.index = 3;
            color = ps.subscribe(key, this).value.intValue();
            colorHigh[0] = Color.red(color);
            colorHigh[1] = Color.green(color);
            colorHigh[2] = Color.blue(color);

            key.index = 1;
            threshold = ps.subscribe(key, this).value.realValue();
        }
    }

    public void update(long time, SignalState signal, int decayStep) {

        if (!enabled) {
            return;
        }

        // Skip when the gain is out of range
        if (Math.abs(signal.gain) > 40) {
            return;
        }

        // Relies on setGeometry having supplied a center first.
        if (dirty) {
            rebuildLayout();
        }

        if (mode == 0) {
            // phaseStep is recomputed only when the pitch changes. The rate is (maxHz −
            // pitch)/1000 turns per decay unit; for example, a 10 Hz difference gives round(2^30 ×
            // 0.01) = 10737418.
            if (signal.pitchHz != lastValue) {
                lastValue = signal.pitchHz;
                phaseStep = Math.round((signal.maxHz - lastValue) / 1000.0 * phaseScale);
            }

            // decayStep also serves as the time multiplier for rotation.
            this.phase += (phaseStep * decayStep);

            if (circular) {
                decayRings(signal, decayStep);
            }
            else {
                // For arcs, the fraction of a turn is written into the caller's spectrumA[0],
                // which draw reads as the arc position.
                signal.spectrumA[0] = (this.phase & ((1 << 30) - 1)) / (float)(1 << 30);
                levels[0].value = 255;
            }
        }
        else {
            float max = 0;
            for (int i = 0; i < bandCount; ++i) {
                max = Math.max(max, signal.spectrumC[i]);
            }

            // When the loudest band is near silent, levels and rings keep their previous state.
            if (max > 0.0001) {
                float mult = 1/max;
                float noiseFloor = FLOOR_GAIN * max;

                for (int i = 0; i < bandCount; ++i) {
                    // Levels are relative to the loudest band with a floor of 0.35, so the loudest
                    // band gets 255 and every band gets at least 89.
                    int value = Math.max(0, Math.min(255, (int) (255.f * Math.max(0.35f, signal.spectrumC[i] * mult) + 0.5)));
                    levels[i].value = value;
                }

                // Arc style needs no ring update, because draw reads spectrumA directly.
                if (circular) {
                    updateRings(signal, decayStep, noiseFloor);
                }
            }
        }
    }

    /**
     * Stores the geometry and rebuilds at once, so the center is available for later rebuilds.
     */
    public void setGeometry(OffsetTracker.OffsetPoint center, float baseRadius, float spacing) {
        this.spacing = spacing;
        this.baseRadius = baseRadius;
        this.center = center;
        this.dirty = true;
        rebuildLayout();
    }

    public boolean hasChanged() {
        return changed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onPreferenceChanged(DspParams params, DspParams.Param param) {
        // Only app_config parameters are handled, with the same index mapping as loadSettings.
        if ( !param.getName().equals("app_config") ) {
            return;
        }

        // Threshold and colour changes take effect on the next draw without a rebuild.
        switch (param.index) {

            case 1:  this.threshold = param.value.realValue(); break;
            case 3:
            case 4:
            case 16:
                int rgb = param.value.intValue();
                if (param.index == 4) {
                    colorLow[0] = Color.red(rgb);
                    colorLow[1] = Color.green(rgb);
                    colorLow[2] = Color.blue(rgb);
                }
                else if (param.index == 3) {
                    colorHigh[0] = Color.red(rgb);
                    colorHigh[1] = Color.green(rgb);
                    colorHigh[2] = Color.blue(rgb);
                }
                else if (param.index == 16) {
                    colorMid[0] = Color.red(rgb);
                    colorMid[1] = Color.green(rgb);
                    colorMid[2] = Color.blue(rgb);
                }
                break;

            case 5:
                boolean newEnabled = param.value.intValue() != 0;
                // An enable toggle reports a change but needs no rebuild.
                this.changed |= this.enabled != newEnabled;
                this.enabled = newEnabled;
                break;

            case 6:
                int mode = param.value.intValue();
                // Mode and style changes alter dot counts or placement, so they also mark the
                // layout dirty.
                this.changed |= mode != this.mode;
                this.dirty |= mode != this.mode;
                this.mode = mode;
                break;

            case 17:
                boolean newCircular = (param.value.intValue() == 0);
                this.changed |= newCircular != this.circular;
                this.dirty |= newCircular != this.circular;
                this.circular = newCircular;
                break;
        }
    }
}
