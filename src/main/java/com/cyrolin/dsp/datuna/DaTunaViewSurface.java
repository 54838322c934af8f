/*
 * A view that links the tuning engine to on-screen drawing. Each constructor runs init, which
 * records the newest instance in a static weak reference and picks a render level from the
 * platform release. It then builds a seven-slot tuning pipeline, registers for engine state and
 * parameter events, and prepares the pipeline step by step. Engine events then arrive through
 * onEvent, which updates colours, note tables, the strobe ratio, refresh rate and the
 * reference-frequency label, often by reaching pipeline stages by fixed index through getStage.
 * Drawing and sizing go to a SurfaceRenderer, and release takes the parts down.
 */
package com.cyrolin.dsp.datuna;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cyrolin.dsp.core.Engine;
import com.cyrolin.dsp.core.EngineEvent;
import com.cyrolin.dsp.core.EngineListener;
import com.cyrolin.dsp.core.Note;
import com.cyrolin.dsp.core.NoteMap;
import com.cyrolin.dsp.core.ParamKey;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

////////////////////////////////////////////////////////////////////////
/**
 * A class that is supposed to draw the strobe stuff.
 *
 */
public class DaTunaViewSurface extends ImageView
        implements
        EngineListener {

    /**
     * Public so other classes can reuse the default in-tune colour; the per-instance
     * intuneColorValue starts from it and is replaced when app_config index 16 arrives.
     */
    public static final int colorInTune = Color.argb(255, 0, 255, 50);

    // Default colours for in-tune, sharp and flat.
    private static final int colorInTuneDark = Color.argb(255, 0, 128, 25);
    private static final int colorSharp = Color.argb(255, 255, 140, 30);
    private static final int colorSharpDark = Color.argb(255, 128, 70, 15);

    /**
     * The three channel fields below are read from this value once, at class load; assigning a new
     * backgroundColor later does not update backgroundRed, backgroundGreen or backgroundBlue.
     */
    public static int backgroundColor = Color.argb(255, 0, 0, 0);
    public static int backgroundRed = Color.red(backgroundColor);
    public static int backgroundGreen = Color.green(backgroundColor);
    public static int backgroundBlue = Color.blue(backgroundColor);

    // Current app state
    static SurfaceState sharedState = new SurfaceState();

    // Current instance of the View Surface.
    private static volatile WeakReference current = new WeakReference(null);

    // Application context, for finding files and stuff.
    private Context context;

    // User settings.
    int sampleDivider  = 1;
    /**
     * These colour pairs are replaced in onEvent for app_config indices 16 (in tune), 3 (sharp)
     * and 4 (flat), each dark variant derived at 65 percent brightness.
     */
    int intuneColorValue = colorInTune;
    int intuneColorDarkValue = colorInTuneDark;
    int sharpColorValue =  colorSharp;
    int sharpColorDarkValue = colorSharpDark;
    int flatColorValue =  colorSharp;
    int flatColorDarkValue =  colorSharpDark;
    public int mode = 0;
    TouchState touchHandler = new TouchState();
    /**
     * Overwritten whenever app_config index 1 arrives in onEvent.
     */
    double ratio =  2.5;

    // Tune event listener
    TuneListeners tuneListener = new TuneListeners();

    long lastFrameTime;
    private SurfaceRenderer renderer;
    public boolean enabled;

    // Tuningpipeline
    TuningPipeline pipeline;

    FrameBuffer frameBuffer = new FrameBuffer((byte) 0);


    /**
     * All three constructors share init, bound to the engine held by the DaTunaTuner instance, so
     * every surface listens to that same engine.
     */
    public DaTunaViewSurface(Context context) {
        super(context);
        init(DaTunaTuner.getInstance().getEngine(), context);
    }

    public DaTunaViewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(DaTunaTuner.getInstance().getEngine(), context);
    }

    public DaTunaViewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(DaTunaTuner.getInstance().getEngine(), context);
    }


    /**
     * Returns null when no surface has been built yet or the latest one has been garbage
     * collected.
     */
    public static DaTunaViewSurface getCurrent() {
        return (DaTunaViewSurface)current.get();
    }

    /**
     * Parses Build.VERSION.RELEASE, not the app's own version, into up to three numbers. Digits
     * accumulate in the current slot, each '.' or ',' moves to the next slot, and any other
     * character is skipped. For example "4.4.2" gives {4, 4, 2} and "10" gives {10, 0, 0}. A
     * fourth segment would step past the array; the catch then stops parsing with the earlier
     * slots kept.
     */
    private static void readVersionNumbers(Context context, int[] versionNumbers)
    {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            String packageName = info.packageName;

            char[] versionChars = Build.VERSION.RELEASE.toCharArray();
            int currentNumberIndex = 0;
            for (int i = 0; i < versionChars.length; i++)
            {
                if (versionChars[i] >= '0' && versionChars[i] <= '9')
                {
                    // Digits are added onto the existing slot value, so each slot must start at
                    // zero; init clears all three before calling.
                    versionNumbers[currentNumberIndex] = versionNumbers[currentNumberIndex] * 10 + (versionChars[i] - '0');
                }
                else if (versionChars[i] == '.' || versionChars[i] == ',')
                {
                    currentNumberIndex++;
                }
            }
        }
        catch (Exception e)
        {
            // Keep whatever was parsed so far.
        }
    }

    /**
     * Initialise instance variables.
     * @param engine The engine to listen to.
     * @param context Application context.
     */
    private void init(Engine engine, Context context) {
        // Registered first, so any code reached during the rest of init already finds this surface
        // through getCurrent.
        current = new WeakReference(this);
        this.context = context;

        int[] versionNumbers = new int[3];
        versionNumbers[0] = 0;
        versionNumbers[1] = 0;
        versionNumbers[2] = 0;

        readVersionNumbers(context, versionNumbers);

        // Only the major number decides. A release of 4 or later, such as "4.4.2" or "10", selects
        // level 3. "2.3.6" selects 2, as does a release that leaves slot 0 at zero.
        if (versionNumbers[0] >= 4)
        {
            RenderSettings.platformLevel = 3;
        }
        else
        {
            RenderSettings.platformLevel = 2;
        }

        // Slot order matters because getStage callers rely on index 2 being the DetectorStage, 3
        // the AnalysisStage and 5 the first DisplayStage; slot 6 holds a second DisplayStage.
        PipelineSlot[] psi = new PipelineSlot[7];
        psi[0] = new PipelineSlot(new InputStage(this));
        psi[1] = new PipelineSlot(new FilterStage());
        psi[2] = new PipelineSlot(new DetectorStage());
        psi[3] = new PipelineSlot(new AnalysisStage());
        psi[4] = new PipelineSlot(new AveragingStage());
        psi[5] = new PipelineSlot(new DisplayStage());
        psi[6] = new PipelineSlot(new DisplayStage());
        pipeline = new TuningPipeline(psi);

        engine.addEventListener("app_state", this);
        ParamKey pc = new ParamKey("app_config", 0);
        // Registers app_config indices 0 through 18, nineteen in all; the loop variable is the
        // key's own byte index field, raised by one each pass.
        for (pc.index = (byte)0; pc.index <= 18; pc.index = (byte)(pc.index + 1)) {
            engine.addParamListener(pc, this);
        }
        // ref_freq index 0 drives the display label in onEvent, and temperament changes start a
        // TemperamentThread there.
        engine.addParamListener(new ParamKey("ref_freq", 0), this);
        engine.addParamListener(new ParamKey("temperament", 0), this);

        // Adds further listeners for indices 14, 11 and 10, which the loop above also covered, by
        // changing the index of one key object between calls.
        ParamKey p2 = new ParamKey("app_config", 9);
        p2.index=14;
        engine.addParamListener(p2, this);
        p2.index=11;
        engine.addParamListener(p2, this);
        p2.index=10;
        engine.addParamListener(p2, this);

        TuneHandler tf = new TuneHandler(this, engine);
        tuneListener.add(tf);

        setOnTouchListener(new SurfaceTouchListener(this));


        // onDraw and onMeasure call the renderer without a null check, so it has to exist before
        // the view is measured or drawn; creating it in init ensures that.
        renderer = new SurfaceRenderer(this);

        // Prepare the tuning pipeline.
        pipeline.prepare(engine, context);
        // Call each stage's setup until the pipeline returns false.
        boolean more = true;
        // Calls initStage with 0, 1, 2 and so on until it returns false, so the pipeline decides
        // how many setup steps run.
        for (int rc = 0; more; rc++) {
            more = pipeline.initStage(rc);
        }

        // Make sure we can hear key presses.
        this.setFocusable(true);
    }


    // Returns the pipeline stage at the given index, or null.
    public final PipelineStage getStage(int i) {
        // Indices 0 to 6 map to the seven pipeline slots and any index of 7 or more gives null;
        // callers cast the result to the stage type they expect for that slot.
        if (i < 7) {
            PipelineSlot s = pipeline.stages[i];
            return s.stage;
        }
        return null;
    }


    ////////////////////////////////////////////////////////////////////////
    /**
     * Receives notification of state change events for the app and
     * its preferences.
     * @param engine The engine sending the message
     * @param event The event that occurred.
     */
    @Override
    public final void onEvent(Engine engine,  EngineEvent event) {
        // Dispatches on event name: app_state drives the screen-on flag and audio mode, while
        // temperament, app_config and ref_freq update display state.
        if (event.getName().equals("app_state")) {
            switch (event.value.getInt()) {
                // State 4 switches the audio source, if one exists, to mode 0 and keeps the screen
                // on; state 5 lets the screen sleep and cancels the shared callback.
                case 4:
                    AudioSource audioSource = AudioSource.getInstance();
                    if (audioSource != null) {
                        audioSource.setMode(0);
                    }
                    setKeepScreenOn(true);
                    break;
                case 5:
                    setKeepScreenOn(false);
                    touchListener.cancel();
                    break;
                default:
                    break;
            }
        }
        else if (event.getName().equals("temperament")) {
            int t = event.value.getInt();
            DisplayStage dts = (DisplayStage)getStage(5);
            // The work for a new temperament runs on its own thread, given display stage 5 and the
            // temperament number, so it stays off the thread delivering the event.
            new TemperamentThread(this, dts, t).start();
        } else if (event.getName().equals("app_config")) {
            Note[] noteTbl;
            // This switch is on the parameter index within app_config; the event value is read
            // inside each case.
            switch (event.index) {
                case 0:
                    // Nothing changes unless a NoteMap exists. Values 0 to 12 pick the matching
                    // table, and any other value reaches the default label and uses table 0.
                    if (NoteMap.getCurrent() != null) {
                        switch (event.value.getInt()) {
                            default:
                            case 0:
                                noteTbl = NoteTables.noteTable0;
                                break;
                            case 1:
                                noteTbl = NoteTables.noteTable1;
                                break;
                            case 2:
                                noteTbl = NoteTables.noteTable2;
                                break;
                            case 3:
                                noteTbl = NoteTables.noteTable3;
                                break;
                            case 4:
                                noteTbl = NoteTables.noteTable4;
                                break;
                            case 5:
                                noteTbl = NoteTables.noteTable5;
                                break;
                            case 6:
                                noteTbl = NoteTables.noteTable6;
                                break;
                            case 7:
                                noteTbl = NoteTables.noteTable7;
                                break;
                            case 8:
                                noteTbl = NoteTables.noteTable8;
                                break;
                            case 9:
                                noteTbl = NoteTables.noteTable9;
                                break;
                            case 10:
                                noteTbl = NoteTables.noteTable10;
                                break;
                            case 11:
                                noteTbl = NoteTables.noteTable11;
                                break;
                            case 12:
                                noteTbl = NoteTables.noteTable12;
                                break;
                        }
                        // The chosen table is installed through NoteMap's static setter rather
                        // than stored on this view.
                        NoteMap.setNoteTable(noteTbl);
                    }
                    break;
                case 1:
                    ratio = event.value.getDouble();
                    break;
                case 16:
                case 4:
                case 3:
                    // Values 0 to 3 are replaced by colorSharp, and the replacement is written
                    // back into the event; any other value is used as an ARGB colour. The dark
                    // variant scales each channel by 0.65 and truncates, so a channel of 255
                    // becomes 165, and alpha is forced to 255.
                    int clr = event.value.getInt();
                    if (clr <= 3 && clr >= 0) {
                        clr = colorSharp;
                        event.setInt(clr);
                    }
                    int dark = Color.argb(255, (int)(Color.red(clr)*0.65f), (int)(Color.green(clr)*0.65f), (int)(Color.blue(clr)*0.65f));
                    // The index picks which pair to set: 4 is flat, 3 is sharp and 16 is in tune.
                    if (event.index == 4) {
                        flatColorValue = clr;
                        flatColorDarkValue = dark;
                    } else if (event.index == 3)  {
                        sharpColorValue = clr;
                        sharpColorDarkValue = dark;
                    } else if (event.index == 16) {
                        intuneColorValue = clr;
                        intuneColorDarkValue = dark;
                    }
                    break;

                // Indices 10 and 11 only ask the renderer, if present, to refresh.
                case 10:
                case 11:
                    if (renderer != null) {
                        renderer.refresh();
                    }
                    break;

                case 14:
                    // Stored in a static RenderSettings field, so the rate is not limited to this
                    // surface.
                    RenderSettings.refreshHz = event.value.getDouble();
                    break;
                default:
                    break;
            }
        } else if (event.getName().equals("ref_freq") && event.index == 0) {
            double freq = event.value.getDouble();
            DisplayStage tts = (DisplayStage)getStage(5);
            if (tts != null) {
                // Within 0.1 Hz of 440 the label is cleared. Otherwise it shows the frequency to
                // at most one decimal, so 442 reads "  442Hz" and 441.5 reads "  441.5Hz".
                if (Math.abs(freq - 440) < .1) {
                    tts.setLabel((String)null);
                } else {
                    DecimalFormat df = new DecimalFormat("#.#");
                    tts.setLabel("  " + df.format(freq) + "Hz");
                }
            }
        }
    }



    ////////////////////////////////////////////////////////////////////////
    /**
     * Releases the resources held by the surface.
     */
    public final void release() {
        // The context is dropped and the shared callback detached from this surface before audio
        // stops; the last part of the teardown continues on a ReleaseThread.
        context = null;
        pipeline.release();
        touchListener.surface = null;
        // Stop any processing right away.
        AudioSource audioSource = AudioSource.getInstance();
        if (audioSource != null) {
            audioSource.stop();
        }

        new ReleaseThread(this).start();
    }


    // Listener handed to the analysis stages.
    SurfaceCallback touchListener = new SurfaceCallback(this);


    /**
     * Points detector stage 2 at the engine, then routes results from the PitchTracker instance
     * and from analysis stage 3 to the shared touchListener callback.
     */
    public void setAnalysisThreads(Engine engine, Analyzer tuningPipeline,
            AnalysisCallback resultCallback) {
        DetectorStage fd = (DetectorStage)getStage(2);
        if (fd != null) {
            fd.setEngine(engine);
        }
        NoteMap.getCurrent();
        PitchTracker tuner = PitchTracker.getInstance();
        if (tuner != null) {
            tuner.setListener(touchListener);
        }
        ((AnalysisStage)getStage(3)).setListener(touchListener);
    }

    //////////////////////////////////////////////////////////////////
    public WeakReference weakSelf = new WeakReference(null);

    public boolean active = true;
    public int fillColor = -16777216;


    ////////////////////////////////////////////////////////////////////////
    /**
     * Request that this surface redraw itself.
     */
    public final void requestRedraw() {
        postInvalidate(); // Safe to call from any thread.
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The renderer gets the uptime clock as its frame timestamp, which does not jump when the
        // wall-clock time is changed.
        long now = SystemClock.uptimeMillis();
        renderer.draw(canvas, now);
        return;
    }

    @Override
    public void onMeasure(int aw_spec, int ah_spec) {
        // Each dimension takes the size carried by its spec whatever the mode, so the view claims
        // exactly what the parent offers, even under UNSPECIFIED.
        int av_width = View.MeasureSpec.getSize(aw_spec);
        int av_height = View.MeasureSpec.getSize(ah_spec);
        int limit_width = View.MeasureSpec.getMode(aw_spec);
        int limit_height = View.MeasureSpec.getMode(ah_spec);
        if (limit_width == View.MeasureSpec.EXACTLY) {
            limit_width = av_width;
        } else if (limit_width == View.MeasureSpec.AT_MOST) {
            av_width = Math.min(av_width, av_width);
            limit_width = av_width;
        } else {
            limit_width = av_width;
        }
        if (limit_height == View.MeasureSpec.EXACTLY) {
            limit_height = av_height;
        } else if (limit_height == View.MeasureSpec.AT_MOST) {
            av_height = Math.min(av_height, av_height);
            limit_height = av_height;
        } else {
            limit_height = av_height;
        }

        this.setMeasuredDimension(av_width, av_height);

        // The renderer learns the new size on every measure pass, and a redraw is queued after it.
        renderer.setSize(av_width, av_height);

        postInvalidate();

    }
}
