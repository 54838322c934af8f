/*
 * Draws a metronome as one column of cells per beat, plays click samples on a background timing
 * thread, and lets a tap on a column cycle that beat's accent. Setters on the UI thread change
 * tempo, subdivision pattern, time signature and accent scheme, then pushState hands them to the
 * nested BeatScheduler under the shared lock. A TickThread polls the scheduler about once a
 * millisecond under the same lock. The scheduler turns elapsed wall-clock time into beat-number
 * and accent events, which the listener wired in initialize routes to SoundPool playback and to
 * the highlighted column. start and stop create and join that thread, and release frees the
 * SoundPool.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.RhythmResources;
import com.ralletix.dsp.datuner.utils.RhythmResources.BeatAccent;
import com.ralletix.dsp.datuner.utils.RhythmResources.BeatNumber;
import com.ralletix.dsp.datuner.utils.RhythmResources.MetronomeSound;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

import java.util.ArrayList;
import java.util.List;

public class MetronomeView extends View
{
  /**
   * Guards every scheduler call, because the tick thread runs advance while UI-thread setters call
   * configure, which replaces the arrays advance reads.
   */
  private final Object                   lock = new Object();
  
  private static final String           TAG = MetronomeView.class.getSimpleName();
  /**
   * Holds the beat timetable for one configuration and, on each advance call, reports which beat
   * number and which sound fall between the previous and the current position in the bar; all
   * times are milliseconds from the start of the bar.
   */
  private static class BeatScheduler
  {
    interface BeatListener
    {
      void onBeat(BeatAccent beat);

      void onBeatNumber(int beatNumber);
    }

    /**
     * True until the first advance after reset; that call takes the start time and lets every time
     * up to the current position count, so beat 1 fires at once.
     */
    private boolean firstRun = true;
    
    private BeatListener listener;
    
    private int beatsPerBar;
    /**
     * Start of each beat over two bars, so a window that wraps past the end of a bar can still be
     * matched against times one bar later.
     */
    private long[] beatTimes;
    /**
     * Times that sound the regular sample, including every subdivision; the order does not matter
     * because advance only asks whether any time falls in the window.
     */
    private long[] regularTimes;
    /**
     * Times that sound the accent sample; when an accent and a regular time fall in the same
     * window only the accent plays.
     */
    private long[] accentTimes;
    /**
     * Bar length in ms, round(period * beatsPerBar); 0 means configure rejected its input and
     * advance does nothing.
     */
    private long advance;
    
    private long startTime;
    /**
     * Position within the bar reached by the previous advance; each call checks the window
     * (lastPosition, checkPosition].
     */
    private long lastPosition;
    
    /**
     * Index into beatTimes of the last reported beat, used by configure to keep the phase when
     * settings change.
     */
    private int currentIndex;
    
    /**
     * Example at 120 bpm with 4 beats: period 500, bar 2000; with lastPosition 1990 and position 5
     * the bar wrapped, so checkPosition becomes 2005, beatTimes[4] = 2000 matches and beat 4 % 4 +
     * 1 = 1 is reported, with the accent sample if beat 1 is accented.
     */
    void advance()
    {
      if(advance == 0)
        return;
      
      if(firstRun)
        startTime = System.currentTimeMillis();
      
      long duration = System.currentTimeMillis() - startTime;
      // Elapsed time folded into one bar, so the window is compared only with first-bar times or,
      // after a wrap, with second-bar times.
      long position = duration % advance;
      
      // Once the bar wrapped around, compare against the position shifted by one bar
      long checkPosition = position;
      if(position < lastPosition)
        checkPosition += advance;
      
      // Check for beat numbers
      Integer beatNumberIndex = null;
      // Keeps the last beat in the window, so if several were passed only the latest is reported.
      for(int a = 0; beatTimes.length > a; ++a)
      {
        if((firstRun || lastPosition < beatTimes[a]) && beatTimes[a] <= checkPosition)
        {
          beatNumberIndex = Integer.valueOf(a);
        }
      }

      // Check for accents and regular beats
      boolean hasAccent = false;
      for(long accentTime : accentTimes)
      {
        if((firstRun || lastPosition < accentTime) && accentTime <= checkPosition)
          hasAccent = true;
      }
      // Regular times are searched only when no accent matched, so one tick emits at most one
      // sound.
      boolean hasRegular = false;
      if(!hasAccent)
      {
        for(long regularTime : regularTimes)
        {
          if((firstRun || lastPosition < regularTime) && regularTime <= checkPosition)
            hasRegular = true;
        }
      }

      // Beat numbers are reported for silent NONE beats too, so the highlight still moves through
      // them.
      if(beatNumberIndex != null)
      {
        currentIndex = beatNumberIndex.intValue();
        notifyBeatNumber(beatNumberIndex.intValue() % beatsPerBar + 1);
      }

      if(hasAccent)
        notifyBeat(BeatAccent.ACCENT);
      else if(hasRegular)
        notifyBeat(BeatAccent.REGULAR);
            

      // Stored unshifted, so the next window starts inside the current bar again.
      lastPosition = position;
      
      firstRun = false;
    }
    
    /**
     * Returns to the first-run state, so the next advance restarts the bar at beat 1 from the
     * current time; TickThread calls it when it starts and when it ends.
     */
    void reset()
    {
      startTime = 0;
      lastPosition = 0;
      firstRun = true;
      currentIndex = 0;
    }
    
    void setListener(BeatListener listener)
    {
      this.listener = listener;
    }

    /**
     * Rebuilds the timetable for bpm and subdivision pattern rhythm, with one BeatAccent per beat,
     * keeping the playing position at the same offset after the current beat. An empty scheme or a
     * bpm outside 20..400 sets advance to 0, which silences advance until a valid call.
     */
    void configure(int bpm, BeatNumber rhythm, BeatAccent...scheme)
    {
      beatsPerBar = scheme.length;
      
      if(beatsPerBar < 1 || bpm < 20 || bpm > 400)
      {
        advance = 0;
        return;
      }
      
        // Milliseconds already played past the current beat; if that beat lies in the second bar
        // while the position has wrapped into the first, one old bar is added. Example:
        // beatTimes[1] = 500 and lastPosition 620 give 120.
        long offset = 0;
        if(beatTimes != null && beatTimes.length > currentIndex)
        {
          offset = lastPosition - beatTimes[currentIndex];
          if(lastPosition < beatTimes[currentIndex])
            offset += advance;
        }
        
        // Beat length in ms; at 140 bpm it is 428.57..., so beat 1 rounds to 429.
        double period = (double)60000 / (double)bpm;
        beatTimes = new long[beatsPerBar * 2];
        List<Long> regularTimes = new ArrayList<Long>();
        List<Long> accentTimes = new ArrayList<Long>();
        for(int a = 0; beatsPerBar * 2 > a; ++a)
        {
          long time = Math.round(a * period);
          
          beatTimes[a] = time;
          
          List<Long> times = null;
          // The same scheme entry serves both bars, so index 5 with 4 beats uses beat 2's accent.
          BeatAccent beat = scheme[a % beatsPerBar];
          switch(beat)
          {
            case NONE:
              times = null;
              break;
              
            case REGULAR:
              times = regularTimes;
              break;
              
            case ACCENT:
              times = accentTimes;
              break;
            
            default:
              throw new RuntimeException("Unknown Beat " + beat.toString());
          }
          
          // A NONE beat keeps its slot in beatTimes for numbering but gets no sound and no
          // subdivisions.
          if(times == null)
            continue;
          
          // The beat's own sound goes to its accent list while every extra subdivision is regular;
          // patterns split the beat into halves, thirds or quarters, and some place the beat's
          // sound on a later fraction. At 120 bpm THREE sounds only at time + 250, and FOUR sounds
          // at time with regular clicks at +167 and +333.
          switch(rhythm)
          {
            case ONE:
            {
              times.add(time);
            }
            break;
            
            case TWO:
            {
              double step = period / (double)2;
              times.add(time);
              regularTimes.add(time + Math.round(step));
            }
            break;
            
            case THREE:
            {
              double step = period / (double)2;
              times.add(time + Math.round(step));
            }
            break;
            
            case FOUR:
            {
              double step = period / (double)3;
              times.add(time);
              regularTimes.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 2));
            }
            break;
            
            case FIVE:
            {
              double step = period / (double)3;
              times.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 2));
            }
            break;
            
            case SIX:
            {
              double step = period / (double)3;
              times.add(time);
              regularTimes.add(time + Math.round(step * 2));
            }
            break;
            
            case SEVEN:
            {
              double step = period / (double)3;
              times.add(time);
              regularTimes.add(time + Math.round(step));
            }
            break;
            
            case EIGHT:
              times.add(time + Math.round(period / (double)3));
            break;

            case NINE:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 2));
              regularTimes.add(time + Math.round(step * 3));
            }
            break;
            
            case TEN:
            {
              double step = period / (double)4;
              times.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 3));
            }
            break;

            case ELEVEN:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 2));
            }
            break;

            case TWELVE:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step * 2));
              regularTimes.add(time + Math.round(step * 3));
            }
            break;
            
            case THIRTEEN:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step * 3));
            }
            break;
            
            case FOURTEEN:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step));
            }
            break;
            
            case FIFTEEN:
            {
              double step = period / (double)4;
              times.add(time);
              regularTimes.add(time + Math.round(step));
              regularTimes.add(time + Math.round(step * 3));
            }
            break;
            
            default:
              throw new RuntimeException("Unknown Rhythm " + rhythm.toString());
          }
        }
        
        // The lists are copied to primitive arrays, which advance scans on every tick.
        this.regularTimes = new long[regularTimes.size()];
        for(int a = 0; regularTimes.size() > a; ++a)
          this.regularTimes[a] = regularTimes.get(a).longValue();
        
        this.accentTimes = new long[accentTimes.size()];
        for(int a = 0; accentTimes.size() > a; ++a)
          this.accentTimes[a] = accentTimes.get(a).longValue();
        
        // One bar, not two: advance folds time by this and reaches the second-bar entries only
        // through the wrap shift; 4 beats at 140 bpm give round(1714.28) = 1714.
        advance = Math.round(period * beatsPerBar);

        // Puts the position at the same offset after the current beat in the new timetable and
        // backdates startTime to match; offset 120 with the new beatTimes[1] at 1000 (60 bpm)
        // gives 1120. If currentIndex is out of range the offset is added to 0, and while firstRun
        // is still set the next advance replaces this start time.
        lastPosition = ((beatTimes.length > currentIndex) ? beatTimes[currentIndex] : 0) + offset;
        startTime = System.currentTimeMillis() - lastPosition;
    }
    
    private void notifyBeat(BeatAccent beat)
    {
      if(listener != null)
        listener.onBeat(beat);
    }
    
    private void notifyBeatNumber(int beatNumber)
    {
      if(listener != null)
        listener.onBeatNumber(beatNumber);
    }
  }
  
  private BeatScheduler scheduler;
  
  private boolean running;

  private Paint glowPaint;
  private Paint beatPaint;
  private Paint beatStrokePaint;
  private Paint accentPaint;
  private Paint accentStrokePaint;

  private Paint activeBeatPaint;
  private Paint activeBeatStrokePaint;
  private Paint activeAccentPaint;
  private Paint activeAccentStrokePaint;
  
  private Paint textPaint;
  
  /**
   * One BeatAccent per beat of the bar; resetScheme keeps its length equal to beats, and its
   * ordinal sets how many cells of that column get accent paints.
   */
  private BeatAccent[] scheme;
  /**
   * Cells of all columns in column-major order, index c * rows + r with row 0 at the bottom; null
   * when the scheme is empty.
   */
  private RectF[] beatRects;
  
  private int beats;
  /**
   * Stored and returned by getNote only; timing depends on beats and tempo.
   */
  private int note;
  private int tempo;
  private BeatNumber rhythm;
  private MetronomeSound sound;
  
  /**
   * SoundPool sample ids, null while their load has thrown.
   */
  private Integer loopSoundId;
  private Integer regularSoundId;
  private Integer accentSoundId;
  
  private SoundPool soundPool;
  
  /**
   * Stream of the zero-volume looping sample started in startTicking and stopped in stopTicking.
   */
  private int loopStreamId;
  
  /**
   * 1-based number of the highlighted column; 0 highlights none.
   */
  private int currentBeat;

  private TickThread tickThread;

  public MetronomeView(Context context)
  {
    super(context);
    
    initialize();
  }

  public MetronomeView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    initialize();
  }
  
  public MetronomeView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    initialize();
  }

  /**
   * Cycles the 1-based beat's accent to the next BeatAccent value, wrapping to the first, and
   * pushes the scheme without restarting, so the change applies from the current position.
   */
  private void toggleBeat(int number)
  {
    scheme[number - 1] = BeatAccent.values()[(scheme[number - 1].ordinal() + 1) % BeatAccent.values().length];
    
    updateBeatRects();
    
    pushState();
    
    postInvalidate();
  }
  
  /**
   * Runs on the tick thread; a sample whose load threw is skipped, and NONE never arrives because
   * the scheduler emits only REGULAR or ACCENT.
   */
  private void playBeat(BeatAccent beat)
  {
    switch(beat)
    {
      case REGULAR:
        if(regularSoundId != null)
          soundPool.play(regularSoundId.intValue(), 1, 1, 1, 0, 1);
      break;
        
      case ACCENT:
        if(accentSoundId != null)
          soundPool.play(accentSoundId.intValue(), 1, 1, 1, 0, 1);
      break;
      
      default:
        throw new RuntimeException("Unknown Beat " + beat.toString());
    }
  }
  
  /**
   * Called from the tick thread, hence postInvalidate rather than invalidate.
   */
  private void setCurrentBeat(int beat)
  {
    currentBeat = beat;
    
    postInvalidate();
  }
  
  /**
   * Lays out scheme.length columns with an outer margin of width / length / 6 and gaps of 1.25
   * margins. Example: width 600 with 4 beats gives margin 25, gap 31.25 and columns (600 - 50 -
   * 93.75) / 4 = 114.06 px wide. Before measurement the sizes are 0, so onLayout runs it again.
   */
  private void updateBeatRects()
  {
    if(scheme.length < 1)
    {
      beatRects = null;
      return;
    }
    
    float width = getMeasuredWidth();
    float height = getMeasuredHeight();

    float margin = width / (float)scheme.length / 6;
    float gap = margin * 1.25f;
    
    float beatWidth = (width - (margin * 2) - gap * (scheme.length - 1)) / (float)scheme.length;
    
    // One row for each BeatAccent value but one.
    float rows = RhythmResources.BeatAccent.values().length - 1;
    
    float verticalMargin = margin / 2;
    
    float beatHeight = FileUtils.dpToPx(36, this.getContext());
    float columnHeight = rows * beatHeight + (rows - 1) * verticalMargin;
    
    // Bottom edge of the columns: in landscape the whole column is centred vertically, otherwise
    // its bottom sits at the vertical middle.
    float offset = (getContext().getResources().getBoolean(R.bool.is_landscape)) ? columnHeight + height : height;
    offset /= 2;
    
    beatRects = new RectF[scheme.length * (int)rows];
    
    for(int c = 0; scheme.length > c; ++c)
    {
      float start = margin + c * (beatWidth + gap);
      
      for(int r = 0; rows > r; ++r)
      {
        // Columns from bottom to top
        beatRects[c * (int)rows + r] = new RectF(start,
                                                 offset - (r + 1) * beatHeight - r * verticalMargin,
                                                 start + beatWidth,
                                                 offset - r * (beatHeight + verticalMargin));
      }
    }
  }
  
  /**
   * Defaults are 4/4 at 120 bpm, one sound per beat, accent on beat 1. The SoundPool is skipped in
   * edit mode, where the fixed colours at the end stand in for the colours setTheme would apply.
   */
  private void initialize()
  {
    beats = 4;
    note = 4;
    tempo = 120;
    rhythm = RhythmResources.BeatNumber.ONE;

    resetScheme();
    scheme[0] = RhythmResources.BeatAccent.ACCENT;
    
    sound = RhythmResources.MetronomeSound.KICK;
    
    if(!isInEditMode())
    {
      soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
      loadSounds();
    }

    scheduler = new BeatScheduler();
    // The listener runs on the tick thread: beats trigger samples and beat numbers move the
    // highlight.
    scheduler.setListener(new BeatScheduler.BeatListener()
    {
      @Override
      public void onBeat(BeatAccent beat)
      {
        playBeat(beat);
      }

      @Override
      public void onBeatNumber(int beatNumber)
      {
        setCurrentBeat(beatNumber);
      }
    });
    
    pushState();
    
    glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    glowPaint.setColor(0xff222222);
    glowPaint.setMaskFilter(new BlurMaskFilter(FileUtils.dpToPx(4, this.getContext()), BlurMaskFilter.Blur.NORMAL));
    
    beatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    beatPaint.setStyle(Paint.Style.FILL);

    beatStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    beatStrokePaint.setStyle(Paint.Style.STROKE);
    beatStrokePaint.setColor(0xaa000000);

    accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    accentPaint.setStyle(Paint.Style.FILL);

    accentStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    accentStrokePaint.setStyle(Paint.Style.STROKE);
    accentStrokePaint.setColor(0xaa000000);

    activeBeatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    activeBeatPaint.setStyle(Paint.Style.FILL);
    
    activeBeatStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    activeBeatStrokePaint.setStyle(Paint.Style.STROKE);
    activeBeatStrokePaint.setStrokeWidth(FileUtils.dpToPx(2, this.getContext()));

    activeAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    activeAccentPaint.setStyle(Paint.Style.FILL);
    
    activeAccentStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    activeAccentStrokePaint.setStyle(Paint.Style.STROKE);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextSize(FileUtils.spToPx(17, this.getContext()));
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    if(isInEditMode())
    {
      beatPaint.setColor(0xff7f7e7e);
      accentPaint.setColor(0xff4caf50);
      activeBeatPaint.setColor(0xff7f7e7e);
      activeBeatStrokePaint.setColor(0xffffffff);
      activeAccentPaint.setColor(0xffffffff);
      activeAccentStrokePaint.setColor(0xffffffff);
    }
  }

  /**
   * Replaces any running thread; the new thread resets the scheduler, so playback starts again at
   * beat 1. The loop sample plays with both volumes 0 and loop count -1, endlessly, until
   * stopTicking stops its stream.
   */
  private void startTicking()
  {
    if(running)
      stopTicking();
    
    tickThread = new TickThread(scheduler, lock);
    tickThread.start();
    
    if(loopSoundId != null)
      loopStreamId = soundPool.play(loopSoundId.intValue(), 0, 0, 1, -1, 1);
  }
  
  /**
   * Joining waits until the thread has left its loop, so no later onBeatNumber can overwrite
   * currentBeat after it is cleared here; an interrupted join restores this thread's interrupt
   * flag.
   */
  private void stopTicking()
  {
    if(tickThread != null)
    {
      tickThread.interrupt();
      try
      {
        tickThread.join();
      }
      catch(InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    
    tickThread = null;
    
    currentBeat = 0;
    
    postInvalidate();
    
    if(loopSoundId != null)
      soundPool.stop(loopStreamId);
  }
  
  /**
   * Each load is tried separately so one failure leaves the others; a failed load keeps the
   * previous id, which is null on the first call.
   */
  private void loadSounds()
  {
    try
    {
      loopSoundId = Integer.valueOf(soundPool.load(getContext(), R.raw.metronome_kick_regular, 1));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      regularSoundId = Integer.valueOf(soundPool.load(getContext(), R.raw.metronome_kick_regular, 1));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      accentSoundId = Integer.valueOf(soundPool.load(getContext(), R.raw.metronome_kick_accent, 1));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Inactive and active beat fills share one colour; an active plain column stands out by its
   * stroke, an active accent by fill and stroke.
   */
  private void applyTheme(Theme theme)
  {
    beatPaint.setColor(theme.mMetronomeBeatColorInt);
    accentPaint.setColor(theme.mMetronomeAccentColorInt);

    activeBeatPaint.setColor(theme.mMetronomeBeatColorInt);
    activeBeatStrokePaint.setColor(theme.mMetronomeBeatActiveColorInt);
    activeAccentPaint.setColor(theme.mMetronomeBeatActiveColorInt);
    activeAccentStrokePaint.setColor(theme.mMetronomeBeatActiveColorInt);
    
    textPaint.setColor(theme.mMetronomeTextColorInt);
  }
  
  /**
   * Used after the bar changes, so a running metronome restarts at beat 1 with the new bar.
   */
  private void restartIfRunning()
  {
    if(running)
      startTicking();
  }
  
  /**
   * Resizes scheme to beats, keeping existing entries and filling new beats with REGULAR: 3 beats
   * grown to 5 keep the first 3 and add 2. Also rebuilds the cell rectangles.
   */
  private void resetScheme()
  {
    BeatAccent[] oldScheme = scheme;
    
    scheme = new BeatAccent[beats];
    
    for(int a = 0; beats > a; ++a)
      scheme[a] = (oldScheme != null) && (oldScheme.length > a) ? oldScheme[a] : RhythmResources.BeatAccent.REGULAR;
    
    updateBeatRects();
  }
  
  /**
   * The lock keeps the tick thread from reading arrays that configure is replacing.
   */
  private void pushState()
  {
    synchronized(lock)
    {
      scheduler.configure(tempo, rhythm, scheme);
    }
  }
  
  public int getBeats()
{
  return beats;
}

  public int getNote()
{
  return note;
}

  public RhythmResources.BeatNumber getRhythm()
{
  return rhythm;
}

  /**
   * Returns the live array; changes made through it reach the scheduler only at the next
   * pushState.
   */
  public RhythmResources.BeatAccent[] getScheme()
{
  return scheme;
}

  /**
   * Detaching the listener stops callbacks into the view; the SoundPool cannot be used afterwards.
   */
  public void release()
  {
    if(running)
      stopTicking();
    
    if(scheduler != null)
      scheduler.setListener(null);
    
    if(soundPool != null)
      soundPool.release();
  }
  
  public boolean isRunning()
  {
    return running;
  }
  
  /**
   * running is set only after startTicking, so a first start has no thread to stop.
   */
  public void start()
  {
    if(running)
      return;
    
    startTicking();
    
    running = true;
  }

  /**
   * Each cell is drawn twice under clips: a square rectangle over most of its height, then a
   * rounded rectangle over its outer end, so the bottom cell has rounded bottom corners, the top
   * cell rounded top corners, and edges between cells stay square. The glow is drawn first, behind
   * the fill.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    
    if(beatRects == null)
      return;
    
    float radius = FileUtils.dpToPx(8, this.getContext());
    
    int rows = RhythmResources.BeatAccent.values().length - 1;
    
    for(int a = 0; beatRects.length > a; ++a)
    {
      RectF beatRect = beatRects[a];
      
      // Column
      int c = a / rows;
      
      // Row
      int r = a % rows;
      
      Paint beatFillPaint;
      Paint beatStrokePaint;
      
      // The lowest ordinal cells of a column use accent paints and the rest beat paints; the
      // column matching currentBeat uses the active variants.
      if(r < scheme[c].ordinal())
      {
        beatFillPaint = ((c + 1) != currentBeat) ? accentPaint : activeAccentPaint;
        beatStrokePaint = ((c + 1) != currentBeat) ? accentStrokePaint : activeAccentStrokePaint;
      }
      else
      {
        beatFillPaint = ((c + 1) != currentBeat) ? beatPaint : activeBeatPaint;
        beatStrokePaint = ((c + 1) != currentBeat) ? this.beatStrokePaint : activeBeatStrokePaint;
      }
      
      int fullHeight = getMeasuredHeight();
      int fullWidth = getMeasuredWidth();
      
      canvas.drawRoundRect(beatRect, radius, radius, glowPaint);
      
      canvas.save();
      if(r == 0)
      {
        canvas.clipRect(0, 0, fullWidth, beatRect.bottom - radius);
      }
      else if(r == rows - 1)
      {
        canvas.clipRect(0, beatRect.top + radius, fullWidth, fullHeight);
      }
      else
      {
        canvas.clipRect(0, beatRect.top + radius, fullWidth, beatRect.bottom - radius);
      }
      canvas.drawRect(beatRect, beatFillPaint);
      canvas.drawRect(beatRect, beatStrokePaint);
      canvas.restore();
      
      canvas.save();
      if(r == 0)
      {
        // The 1 px overlap with the first clip leaves no seam between the square and the rounded
        // parts.
        canvas.clipRect(0, beatRect.bottom - radius - 1, fullWidth, fullHeight);
      }
      else if(r == rows - 1)
      {
        canvas.clipRect(0, 0, fullWidth, beatRect.top + radius + 1);
      }
      else
      {
        canvas.clipRect(0, beatRect.bottom - radius - 1, fullWidth, beatRect.top + radius + 1);
      }
      canvas.drawRoundRect(beatRect, radius, radius, beatFillPaint);
      canvas.drawRoundRect(beatRect, radius, radius, beatStrokePaint);
      canvas.restore();
    }
    
    // The sound name sits above the first column's top cell, raised by the row gap plus half the
    // text size; indexing rows - 2 needs at least two rows.
    if(beatRects.length > 0)
    {
      String text = getResources().getString(RhythmResources.getSoundName(sound));

      canvas.drawText(text,
                      beatRects[(int)rows - 1].left + radius / 2,
                      beatRects[(int)rows - 1].top - (beatRects[(int)rows - 2].top - beatRects[(int)rows - 1].bottom) - textPaint.getTextSize() / 2,
                      textPaint);
    }
  }

  /**
   * Recomputes the cells once measured sizes are known.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    
    updateBeatRects();
  }

  /**
   * Returning true for every event, ACTION_DOWN included, keeps the gesture coming to this view so
   * ACTION_UP arrives. On release the touch is tested against each column's box, from its top
   * cell's left and top to its bottom cell's right and bottom, and the first hit toggles that
   * beat.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch(event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
      break;
      
      case MotionEvent.ACTION_MOVE:
      break;
      
      case MotionEvent.ACTION_UP:
        int rows = RhythmResources.BeatAccent.values().length - 1;
        for(int a = 0; beatRects.length > a; a += rows)
        {
          if((beatRects[a + (rows - 1)].left <= event.getX())
          && (event.getX() <= beatRects[a].right)
          && (beatRects[a + (rows - 1)].top <= event.getY())
          && (event.getY() <= beatRects[a].bottom))
          {
            toggleBeat(a / rows + 1);
            
            break;
          }
        }
      break;
    }
    
    return true;
  }

  public void stop()
  {
    if(!running)
      return;
    
    stopTicking();
    
    running = false;
  }
  
  /**
   * Takes effect from the current position without a restart.
   */
  public void setRhythm(RhythmResources.BeatNumber rhythm)
  {
    this.rhythm = rhythm;
    
    pushState();
  }
  
  /**
   * Copies the caller's array, then resetScheme trims or pads it to beats, so a scheme of another
   * length does not change the bar length.
   */
  public void setScheme(RhythmResources.BeatAccent[] scheme)
  {
    this.scheme = new BeatAccent[scheme.length];
    
    System.arraycopy(scheme, 0, this.scheme, 0, scheme.length);
    
    resetScheme();
    
    pushState();
    
    restartIfRunning();
    
    postInvalidate();
  }

  public void setSound(MetronomeSound sound)
  {
    this.sound = sound;
    
    loadSounds();
    
    postInvalidate();
  }

  /**
   * Clamped to the 20..400 range configure accepts: 500 becomes 400, so a tempo set here never
   * disables the scheduler.
   */
  public void setTempo(int tempo)
  {
    this.tempo = Math.max(20, Math.min(400, tempo));
    
    pushState();
  }

  public void setTheme(Theme theme)
  {
    applyTheme(theme);
    
    postInvalidate();
  }

  /**
   * Resizes the scheme to the new beat count and restarts a running metronome at beat 1.
   */
  public void setTimeSignature(int beats, int note)
  {
    this.beats = beats;
    this.note = note;
    
    resetScheme();
    
    pushState();
    
    restartIfRunning();
    
    postInvalidate();
  }

  /**
   * Polls the scheduler about once per millisecond until interrupted, so a click is detected
   * within roughly one tick of its time.
   */
  private static class TickThread extends Thread
  {
    private BeatScheduler scheduler;
    private final Object  lock;
    
    TickThread(BeatScheduler scheduler, Object lock)
    {
      this.scheduler = scheduler;
      this.lock = lock;
    }

    @Override
    public void run()
    {
      super.run();
      
      Thread.currentThread().setName("MetronomeThread");
      
      Log.d(TAG, "Metronome started.");
      
      synchronized(lock)
      {
        scheduler.reset();
      }
      
      try
      {
        // An interrupt during sleep throws and leaves the loop; one during advance leaves the flag
        // set, which ends the loop at the next check. Both paths reach the final reset.
        while(!isInterrupted())
        {
          synchronized(lock)
          {
            scheduler.advance();
          }
          
          Thread.sleep(1);
        }
      }
      catch(InterruptedException e)
      {
      }
      
      synchronized(lock)
      {
        scheduler.reset();
      }
      
      Log.d(TAG, "Metronome stopped.");
    }
  }
}
