/*
 * Draws a vertical strip of note labels around a movable center frequency, with a tuner toggle
 * button above it and a three-state lock button below it, and turns touches on it into numeric
 * commands sent through an EventDispatcher. init loads theme images and subscribes to parameters,
 * and updateCoords sizes the buttons and bar; both must run before draw. draw rebuilds the note
 * pool when the temperament object changes, returns labels that left the visible index range to
 * the spare list, binds new ones and paints them. onTouch, animate and setPitch all move the
 * center through setCenterPitch, which clamps it and recomputes lowFreq and highFreq. Note nodes
 * move between two NodeList2 lists, both guarded by the activeNodes lock.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.EventDispatcher;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.FrequencyNote;
import app.tuner.dsp.LabeledNote;
import app.tuner.dsp.NodeList2;
import app.tuner.dsp.TemperamentTable;

import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.PointF;
import com.ralletix.dsp.datuner.utils.Theme;

import java.lang.ref.WeakReference;

public class RightHandBarView extends PanelWidget implements DspParams.ParamListener
{
	private static final String LOG_TAG = "RightHandBarView";

	/**
	 * Static, so it is shared by every instance, and draw rewrites it as three times the
	 * temperament resolution. The visible band runs from center times 2^-octaveSpan to center
	 * times 2^octaveSpan; at 0.15 and 440 Hz that is about 397 to 488 Hz.
	 */
	private static float octaveSpan = 0.15f;
	/**
	 * Static flag; it is cleared when the allotted width is 5 or less, and set from app_config
	 * index 11.
	 */
	private static boolean showThisView = true;

	/**
	 * While true, setCenterPitch accepts any center regardless of its change threshold, and
	 * animate snaps to the nearest note on its next pass, then clears the flag.
	 */
	boolean recenterPending = true;
	float referenceFreq = 440;
	float lowFreq = (float)(referenceFreq * Math.pow(2, -octaveSpan));
	float highFreq = (float)(referenceFreq * Math.pow(2, octaveSpan));

	WeakReference<Context> contextRef = new WeakReference<Context>(null);

	private OffsetTracker offsets = new OffsetTracker();
	private OffsetTracker.OffsetPoint centerRect = offsets.newPoint();
	private OffsetTracker.OffsetPoint topRect = offsets.newPoint();
	private OffsetTracker.OffsetPoint bottomRect = offsets.newPoint();
	private float barHeight;
	private float pixelsPerUnit;
	/**
	 * Equals 1/(2*octaveSpan), so pixelsPerUnit becomes barHeight/(2*octaveSpan) and the whole
	 * band fills the bar; at 0.15 it is about 3.33.
	 */
	private float scaleFactor = (float)(1.0/(octaveSpan - -octaveSpan));
	/**
	 * 0, 1 and 2 select the unlocked, locked and filter-locked image and color in draw; touches on
	 * the lock button cycle through them in that order.
	 */
	private int lockState = 0;
	private boolean tunerOn = false;
	private Bitmap[] tunerImages, disabledTunerImages;
	/**
	 * Slot 0 holds the on image and slot 1 the off image, matching the order of tunerImages and
	 * disabledTunerImages.
	 */
	private Bitmap[] scaledTunerImages = new Bitmap[2];
	private Bitmap[] lockImages;
	private Bitmap[] scaledLockImages = new Bitmap[3];
	private Paint paint;
	private int viewWidth = 0;
	private OffsetTracker.OffsetPoint tunerRect = offsets.newPoint();
	private OffsetTracker.OffsetPoint tunerRectEnd = offsets.newPoint();
	private OffsetTracker.OffsetPoint lockRect = offsets.newPoint();
	private OffsetTracker.OffsetPoint lockRectEnd = offsets.newPoint();
	private RectF barRect = new RectF(0, 0, 0, 0);
	private Theme theme;
	private float invHeight;
	/**
	 * Allocated by draw only when a new temperament is seen; addNodes passes it to loadNote, so it
	 * needs that draw pass to have run first.
	 */
	private LabeledNote reading = null;
	private boolean layoutDirty = true;

	private WeakReference<TemperamentTable> cachedTemperament = new WeakReference<TemperamentTable>(null);

	private EventDispatcher commandQueue;

	/**
	 * activeNodes holds spare, unbound nodes and serves as the lock for both lists; freeNodes
	 * holds nodes bound to note indexes, kept in ascending index order.
	 */
	private NodeList2 activeNodes = new NodeList2(), freeNodes = new NodeList2();

	private NoteRenderer noteTextLayer;

	private long lastFrameTime;
	private long lastTouchTime;
	float minPitch;
	float maxPitch;
	private float velocity = 0;
	private boolean touching;
	private boolean releasePending = false;
	private boolean dragging;
	private float lastY;
	private float pendingFreq, pendingOffset;
	/**
	 * Last note index, from setPitch or from snapping in animate; sent with the lock and tuner
	 * commands.
	 */
	private int noteIndex;

	/**
	 * Created lazily in animate, where findNote fills it with the note nearest the center.
	 */
	private FrequencyNote toneSynth = null;

	/**
	 * Pairs a renderer slot with a FrequencyNote; its Node2 carries the NoteNode as its value, so
	 * list entries are cast back to NoteNode.
	 */
	private static class NoteNode
	{
		public NoteNode(NoteRenderer interfaceRenderer,
						Typeface symbolTypeface,
						Typeface superscriptTypeface,
						Typeface subscriptTypeface,
						float superscriptRatio,
						float subscriptRatio,
						PointF symbolTranslate,
						PointF superscriptTranslate,
						PointF subscriptTranslate, TemperamentTable temperament)
		{
			if (null != interfaceRenderer)
			{
				this.style = interfaceRenderer.createNote();
				this.style.setTertiaryTypeface(symbolTypeface);
				this.style.setSecondaryTypeface(superscriptTypeface);
				this.style.setPrimaryTypeface(subscriptTypeface);
				this.style.setBSizeScale(superscriptRatio);
				this.style.setCSizeScale(subscriptRatio);
				this.style.setAnchorA(symbolTranslate);
				this.style.setAnchorB(superscriptTranslate);
				this.style.setAnchorC(subscriptTranslate);

				this.generator = new FrequencyNote();
			}
		}

		public void recycle()
		{
			this.generator = null;
			this.style = null;
			this.node.recycle();
		}

		NoteRenderer.NoteSlot style;

		FrequencyNote generator;

		int index;

		NodeList2.Node2 node = new NodeList2.Node2(this);

		public float getFrequency()
		{
			return (float)this.generator.getFrequency();
		}

		public int getIndex()
		{
			return this.index;
		}

		/**
		 * Lays out the slot's text for this index and gives the generator the frequency, so
		 * getFrequency later reports this note's pitch when draw positions it.
		 */
		public void bind(float frequency, int index)
		{
			this.index = index;
			this.style.layoutNote(index, false);
			this.generator.setFrequency(frequency);
			this.generator.setIndex(index);
		}
	}

	public RightHandBarView()
	{
		super();

		AppLog.info(null, "RightHandBarView Created.");
	}

	/**
	 * Walks indexes upward from start when inOrder, else downward from end, loading each into
	 * reading; the first index the temperament rejects ends the walk. Each accepted note takes a
	 * spare node from activeNodes, is bound, and moves to freeNodes. Example: start 5, end 7,
	 * inOrder false binds 7, then 6, then 5, each placed at the front, leaving 5, 6, 7.
	 */
	private void addNodes(int start, int end, boolean inOrder)
	{
		TemperamentTable temperament = TemperamentTable.getMonitor();

		if (null != temperament)
		{
			boolean outOfBounds = false;

			while (!outOfBounds && start <= end)
			{
				int position = inOrder ? start : end;

				if (!temperament.loadNote(position, reading, true))
				{
					outOfBounds = true;
				}
				else
				{
					float frequency = (float)reading.getFrequency();

					NodeList2.Node2 newNode = this.activeNodes.removeFirst();

					if (null != newNode)
					{
						NoteNode note = (NoteNode) newNode.value;

						note.bind(frequency, position);

						// Upward walks add at the back and downward walks add at the front, so
						// freeNodes stays ordered from lowest index to highest.
						if (inOrder) this.freeNodes.addLast(newNode);
						else this.freeNodes.addFirst(newNode);
					}
					else
					{
						// A null from removeFirst means all pooled nodes are bound; that note is
						// skipped.
						AppLog.warning(LOG_TAG, "out of free render nodes.");
					}
				}

				if (inOrder) start++;
				else end--;
			}
		}
	}

	private void onRangeChanged()
	{
		this.layoutDirty = true;
	}

	/**
	 * Synchronized on this, which also guards velocity in onTouch and animate. Changes under 0.1%
	 * of the current center are ignored unless recenterPending: at 440 Hz a move to 440.3 is
	 * dropped, but a move to 440.5 is applied. The band edges are then clipped to the
	 * temperament's pitch range, and the layout is marked dirty.
	 */
	private synchronized boolean /* set center if changed */ setCenterPitch(float centerPitch)
	{
		boolean centerChanged = false;

		if (centerPitch < minPitch) centerPitch = minPitch;
		else if (centerPitch > maxPitch) centerPitch = maxPitch;

		if (this.recenterPending || Math.abs(this.referenceFreq - centerPitch)/this.referenceFreq >= 0.001)
		{
			centerChanged = true;

			this.referenceFreq = centerPitch;
			this.lowFreq = (float)(this.referenceFreq * Math.pow(2, -octaveSpan));
			this.highFreq = (float)(this.referenceFreq * Math.pow(2, octaveSpan));

			this.lowFreq = Math.max(this.minPitch, this.lowFreq);
			this.highFreq = Math.min(this.maxPitch, this.highFreq);

			onRangeChanged();
		}

		return centerChanged;
	}
	/**
	 * Empties both lists and builds a fresh pool of note nodes, using the large-notation offsets
	 * when the temperament flag is set. It sizes the text layer to the bar times the theme's text
	 * scale, reads the pitch range, and sets the starting center.
	 */
	private void relayout(TemperamentTable temperament)
	{
		DaTunaViewSurface.getInstance();

		Typeface symbolTypeface = this.theme.mHandBarSymbolTypeface;
		Typeface superscriptTypeface = this.theme.mHandBarSuperscriptTypeface;
		Typeface subscriptTypeface = this.theme.mHandBarSubscriptTypeface;

		boolean showLarge = TemperamentTable.isFlagSet();

		PointF symbolTranslate = showLarge ?
				this.theme.mNoteSymbolLargeNotationTranslate :
				this.theme.mNoteSymbolTranslate;

		PointF superscriptTranslate = showLarge ?
				this.theme.mNoteSuperscriptLargeNotationTranslate :
				this.theme.mNoteSuperscriptTranslate;

		PointF subscriptTranslate = showLarge ?
				this.theme.mNoteSubscriptLargeNotationTranslate :
				this.theme.mNoteSubscriptTranslate;

		// At most 20 nodes exist, which bounds how many labels can be bound at once; addNodes logs
		// a warning when they run out.
		int count = Math.min(20, temperament.getNoteCount());

		synchronized (activeNodes)
		{
			this.activeNodes.clear();
			this.freeNodes.clear();

			if (null == this.noteTextLayer)
			{
				this.noteTextLayer = new NoteRenderer();
			}
			else
			{
				this.noteTextLayer.clearNoteRefs();
			}

			for (int i = 0; i < count; ++i)
			{
				NoteNode note = new NoteNode(
					this.noteTextLayer,
					symbolTypeface,
					superscriptTypeface,
					subscriptTypeface,
					this.theme.mNoteSuperscriptRatio,
					this.theme.mNoteSubscriptRatio,
					symbolTranslate,
					superscriptTranslate,
					subscriptTranslate,
					temperament);

				this.activeNodes.addLast(note.node);
			}

			this.noteTextLayer.relayout();

			// Adding 0.5 before the int cast rounds to the nearest pixel.
			float widthScale = (float)this.barRect.width() + 0.5f;
			float heightScale = (float)this.barRect.height() + 0.5f;

			widthScale *= this.theme.mHandBarTextScale;
			heightScale *= this.theme.mHandBarTextScale;

			this.noteTextLayer.updateSize((int) widthScale, (int) heightScale, true);

			this.minPitch = (float) temperament.getFrequency(0);
			this.maxPitch = (float) temperament.getFrequency(temperament.getMaxIndex());

			// 440 Hz is used only when it lies strictly inside the range; otherwise the center is
			// the frequency at the middle index.
			if (440 <= this.minPitch || 440 >= this.maxPitch)
			{
				setCenterPitch((float) temperament.getFrequency(temperament.getMaxIndex() / 2));
			}
			else
			{
				setCenterPitch(440);
			}
		}
	}

	/**
	 * Clears the queue's receivers and recycles the scaled bitmaps and every pooled node, then
	 * nulls the lists and the queue.
	 */
	@Override
	public void destroy() {
		this.commandQueue.clearReceivers();
		this.commandQueue = null;

        this.toneSynth = null;

		this.tunerImages = null;
		this.disabledTunerImages = null;
		this.lockImages = null;
		this.paint = null;
        this.barRect = null;

        for (int i = 0; i < this.scaledLockImages.length; ++i)
        {
            Bitmap bm = this.scaledLockImages[i];
            if (null != bm) { bm.recycle(); this.scaledLockImages[i] = null; }
        }

        for (int i = 0; i < this.scaledTunerImages.length; ++i)
        {
            Bitmap bm = this.scaledTunerImages[i];
            if (null != bm) { bm.recycle(); this.scaledTunerImages[i] = null; }
        }

        synchronized(this.activeNodes)
        {
            // Counts down from the starting size because each removeFirst shrinks the list.
            for (int i = this.freeNodes.size(); i > 0; --i)
            {
                NoteNode note = (NoteNode)(freeNodes.removeFirst().value);
                note.recycle();
            }

            for (int i = this.activeNodes.size(); i > 0; --i)
            {
                NoteNode note = (NoteNode)(activeNodes.removeFirst().value);
                note.recycle();
            }

            this.activeNodes.clear();
            this.freeNodes.clear();
        }

        this.freeNodes = null;
        this.activeNodes = null;
	}

	/**
	 * Draws nothing while the width is 4 or less, which is how a hidden view collapsed to width 2
	 * by setDimensions is skipped; a nonpositive center falls back to 440.
	 */
	@Override
	public void /* render */ draw(Canvas canvas, long elapsedTime)
	{
		if (this.viewWidth <= 4) return;

		float center = this.referenceFreq > 0 ? referenceFreq : 440;

		try
		{
			if (!showThisView) return;

			DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
			TemperamentTable temperament = TemperamentTable.getMonitor();

			// Identity check against the weakly held table: a new table recomputes the span, scale
			// and pixel factor, allocates reading and rebuilds the pool. onSettingChanged clears
			// the cache on notif index 0 to force this.
			if (null != temperament && temperament != this.cachedTemperament.get())
			{
				this.cachedTemperament = new WeakReference<TemperamentTable>(temperament);

				// For example, a resolution of 0.05 gives a span of 0.15 octave on each side.
				octaveSpan = (float)temperament.getResolution() * 3.0f;
				lowFreq = (float)(center * Math.pow(2, -octaveSpan));
				highFreq = (float)(center * Math.pow(2, octaveSpan));
				scaleFactor = (float)(1.0/(octaveSpan - -octaveSpan));
				pixelsPerUnit = scaleFactor * barRect.height();

				this.reading = new LabeledNote();

				relayout(temperament);

				this.layoutDirty = true;
			}

			if (center > 0 && (this.layoutDirty || 0 != center))
			{
				this.layoutDirty = false;

				synchronized (activeNodes)
				{
					int minIndexNew, maxIndexNew;
					minIndexNew = 10000000;
					maxIndexNew = -1;

					// Widening by one note on each side keeps labels bound that sit partly past
					// the band edges.
					int minIndexReq = temperament.findNote(this.lowFreq, null) - 1;
					int maxIndexReq = temperament.findNote(this.highFreq, null) + 1;

					minIndexReq = Math.max(0, minIndexReq);
					maxIndexReq = Math.min(temperament.getMaxIndex(), maxIndexReq);

					// Bound nodes outside the required range go back to the spare list, and the
					// lowest and highest kept indexes are tracked. The next link is read before
					// unlink because unlink changes the cursor's links.
					NodeList2.Node2 cursor = this.freeNodes.getFirst();
					NodeList2.Node2 terminus = this.freeNodes.getSentinel();

					while (cursor != terminus)
					{
						NoteNode note = (NoteNode) cursor.value;

						NodeList2.Node2 nextCursor = cursor.next;

						int index = note.getIndex();

						if (index < minIndexReq || index > maxIndexReq)
						{
							cursor.unlink();
							this.activeNodes.addLast(cursor);
						}
						else
						{
							if (index < minIndexNew) minIndexNew = index;
							if (index > maxIndexNew) maxIndexNew = index;
						}

						cursor = nextCursor;
					}

					// If nothing was kept, maxIndexNew is still -1 and the whole range is bound
					// upward. Otherwise only the gaps are filled: below the kept block walking
					// down, above it walking up. Example: required 10 to 16 with 12 to 14 kept
					// binds 11, 10 and then 15, 16.
					if (maxIndexNew < 0)
					{
						if (minIndexReq < maxIndexReq)
							addNodes(minIndexReq, maxIndexReq, true);
					}
					else
					{
						if (minIndexReq < minIndexNew)
							addNodes(minIndexReq, minIndexNew - 1, false);
						if (maxIndexReq > maxIndexNew)
							addNodes(maxIndexNew + 1, maxIndexReq, true);
					}
				}

				synchronized(activeNodes)
				{
					// Each pass removes the first node and appends it again, so after nodeCount
					// passes the list is back in its original order.
					short nodeCount = freeNodes.size();

					// 4/9 and 5/9 of the bar height bound the middle ninth, where labels get the
					// active color.
					float lowThird = 0.44444445f * barHeight;
					float highThird = 0.5555556f * barHeight;

					canvas.save();
					/**
					 * Clip to the text area between the tuner button and the
					 * lock button.
					 */
					float screenHeight = tunerRectEnd.y - tunerRect.y;

					canvas.clipRect(centerRect.x - viewWidth / 2.0f,
						tunerRectEnd.y  + 0.10f * screenHeight,
						centerRect.x + viewWidth/ 2.0f,
						lockRect.y - 0.10f * screenHeight);

					float invReference = (float)(1.0 / center);

					for (int i = 0; i < nodeCount; ++i)
					{
						try
						{
							NoteNode note = (NoteNode) freeNodes.removeFirst().value;

							if (null == note) continue;

							float frequency = note.getFrequency();

							if (frequency < lowFreq || frequency > highFreq)
							{
								this.freeNodes.addLast(note.node);
								continue;
							}

							// Offsets of -octaveSpan to +octaveSpan become 0 to barHeight measured
							// from the top. Since canvas y grows downward, higher notes are drawn
							// lower. Example: center 440, a note at 466.16 Hz is 1/12 octave up;
							// 0.0833 + 0.15 = 0.2333, which is 0.778 of the bar below topRect.
							float octaves = (float)FrequencyMath.log2(frequency * invReference);

							float normalizedValue = octaves + octaveSpan;

							/*
							*  Nodes that fall outside the bar stay in the list but are not drawn.
							* */
							float barValue = pixelsPerUnit * normalizedValue;

							if (barValue < 0 || barValue > barHeight)
							{
								this.freeNodes.addLast(note.node);
								continue;
							}

							// Notes near the middle of the bar get the active color.
							if (barValue > lowThird && barValue < highThird)
							{

								note.style.setColor(
										this.theme.mHandBarActiveColorDynamic ?
												surface.dynamicColor :
												this.theme.mHandBarActiveColorInt);
							}
							else
							{
								note.style.setColor(
										this.theme.mHandBarColorDynamic ?
												surface.dynamicColor :
												this.theme.mHandBarColorInt);
							}

							note.style.draw(canvas, centerRect.x, topRect.y + barValue);

							this.freeNodes.addLast(note.node);
						}
						catch(Exception e)
						{
							AppLog.errorWithThrowable(LOG_TAG, "Exception caught when rendering.", e);
						}
					}

					canvas.restore();
				}
			}

			// The shared paint's color is saved here and restored after both buttons are drawn.
			int old = this.paint.getColor();

			Bitmap busyImage = null;

			if (!this.tunerOn)
			{
				// With the tuner off, non-pro uses the disabled color and pro uses the off color.
				// Both draw slot 1, which updateCoords filled from the disabled images for
				// non-pro.
				if (!AppPreferences.isPro())
				{
					this.paint.setColor(this.theme.mTunerDisabledColorDynamic ?
							surface.dynamicColor :
							this.theme.mTunerDisabledColorInt);
				}
				else
				{
					this.paint.setColor(this.theme.mTunerOffColorDynamic ?
							surface.dynamicColor :
							this.theme.mTunerOffColorInt);
				}


				busyImage = this.scaledTunerImages[1];
			}
			else
			{
				this.paint.setColor(this.theme.mTunerOnColorDynamic ?
						surface.dynamicColor :
						this.theme.mTunerOnColorInt);

				busyImage = this.scaledTunerImages[0];
			}

			if (null != busyImage && !busyImage.isRecycled())
			{
				// Inverted themes draw a colored rectangle inset by one pixel behind the bitmap.
				// Otherwise a SRC_IN filter repaints the bitmap's opaque pixels in the paint
				// color; the filter is cleared afterwards so it does not affect later draws.
				if (this.theme.mInvertedImages)
				{
					canvas.drawRect(tunerRect.x + 1, tunerRect.y + 1, tunerRectEnd.x - 1, tunerRectEnd.y - 1, this.paint);
				}
				else
				{
					int tintColor = this.paint.getColor();
					PorterDuffColorFilter tinter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					this.paint.setColorFilter(tinter);
				}

				canvas.drawBitmap(busyImage, tunerRect.x, tunerRect.y, this.paint);

				this.paint.setColorFilter(null);
			}

			Bitmap lock = null;

			if (this.lockState == 0)
			{
				this.paint.setColor(this.theme.mUnlockedColorDynamic ? surface.dynamicColor : this.theme.mUnlockedColorInt);
				lock = this.scaledLockImages[0];
			}
			else if (this.lockState == 1)
			{
				this.paint.setColor(this.theme.mLockedColorDynamic ? surface.dynamicColor : this.theme.mLockedColorInt);
				lock = this.scaledLockImages[1];
			}
			else
			{
				this.paint.setColor(this.theme.mFilterLockedColorDynamic ? surface.dynamicColor : this.theme.mFilterLockedColorInt);
				lock = this.scaledLockImages[2];
			}

			if (null != lock)
			{
				if (this.theme.mInvertedImages)
				{
					canvas.drawRect(lockRect.x + 1, lockRect.y + 1, lockRectEnd.x - 1, lockRectEnd.y - 1, this.paint);
				}
				else
				{
					int tintColor = this.paint.getColor();
					PorterDuffColorFilter tinter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					this.paint.setColorFilter(tinter);
				}

				canvas.drawBitmap(lock, lockRect.x, lockRect.y, this.paint);

				this.paint.setColorFilter(null);
			}

			this.paint.setColor(old);
		}
		catch (Exception e)
		{
			AppLog.errorWithThrowable(LOG_TAG, "Error " + e + " while drawing!", e);
		}
	}

	/**
	 * Must run before updateCoords, which reads the images and contextRef, and before any touch,
	 * which dispatches through commandQueue. It subscribes to all app_state keys, app_config index
	 * 11, temperament index 3 and notif index 0.
	 */
	@Override
	public void init(DspParams config, Context context)
	{
		this.theme = AppPreferences.getCurrentTheme();

		this.contextRef = new WeakReference<Context>(context);

		this.commandQueue = new EventDispatcher(MainActivity.getInstance().getPrefs(), 1073741824);

		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setColor(0xff888888);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setTextSize(32);

		PanelWidget.defaultPaint.setColor(this.theme.mBackgroundColorInt);

		this.tunerImages = new Bitmap[] { this.theme.mTunerOnImage, this.theme.mTunerOffImage };
		this.disabledTunerImages = new Bitmap[]{this.theme.mTunerDisabledImage, this.theme.mTunerDisabledImage};

		this.lockImages = new Bitmap[] { this.theme.mUnlockedImage, this.theme.mLockedImage, this.theme.mFilterLockedImage };

		config.subscribeAll("app_state", this);

		{
			DspParams.ParamKey configKey = new DspParams.ParamKey("app_config", 11);
			config.subscribe(configKey, this);

			try
			{
				// If the read fails, showThisView keeps its previous value.
				showThisView = config.peekIntKey(configKey) != 0;
			}
			catch (Exception e)
			{
				AppLog.errorWithThrowable(LOG_TAG, "Could not get mShowThisView", e);
			}
		}

		config.subscribe(new DspParams.ParamKey("temperament", 3), this);
		config.subscribe(new DspParams.ParamKey("notif", 0), this);
	}

	@Override
	public void update(long elapsed)
	{
		this.animate(elapsed);
	}

	/**
	 * The label center sits at 55% of the width and half the height, and the bar covers 80% of the
	 * height. Each button image is scaled to fit 99% of the width by 18.75% of the height, keeping
	 * its aspect. Example: a 100x50 image in a 200x400 container gives ratios 1.98 and 1.5, so it
	 * becomes 150x75.
	 */
	@Override
	public boolean updateCoords(Bounds allocatedBounds, Dimensions containerDimensions, long elapsed) {
		super.updateCoords(allocatedBounds, containerDimensions, elapsed);

		int containerHeight = containerDimensions.height;
		this.viewWidth = containerDimensions.width;

		// Once cleared here, the flag stays false until an app_config index 11 change sets it
		// again.
		if (!showThisView || this.viewWidth <= 5)
		{
			showThisView = false;

			return false;
		}

		this.offsets.shiftOffset(allocatedBounds.left, allocatedBounds.top);

		centerRect.setRelativeX(0.55f * this.viewWidth);
		centerRect.setRelativeY(0.5f * containerHeight);
		topRect.setRelativeY(centerRect.getRelativeY() - (0.40f * containerHeight));
		bottomRect.setRelativeY(centerRect.getRelativeY() + (0.40f * containerHeight));
		{
			this.barHeight = this.bottomRect.y - this.topRect.y;
			float buttonHeight = 0.1875f * containerHeight;
			float buttonWidth = 0.99f * this.viewWidth;

			Bitmap[] images = AppPreferences.isPro() ? this.tunerImages : this.disabledTunerImages;

			this.contextRef.get().getResources();

			for (int i = 0; i < images.length; ++i)
			{
				Bitmap image = images[i];

				float width = image.getWidth(), height = image.getHeight();

				float widthRatio = buttonWidth/width;
				float heightRatio = buttonHeight/height;

				float scale = widthRatio < heightRatio ? widthRatio : heightRatio;

				width *= scale;
				height *= scale;

				// The previous scaled copy is recycled before it is replaced, so repeated layouts
				// do not keep old bitmaps.
				if (null != this.scaledTunerImages[i])
				{
					this.scaledTunerImages[i].recycle();
					this.scaledTunerImages[i] = null;
				}

				this.scaledTunerImages[i] = Bitmap.createScaledBitmap(image, Math.round(width), Math.round(height), false);

				// The rects are rewritten on each pass, so the last image's scaled size determines
				// the button's hit and draw area.
				float centerX = offsets.offsetX + this.viewWidth * 0.5f;
				tunerRect.x = centerX - (width/2);
				tunerRectEnd.x = centerX + (width/2);

				// Tuner button sits at the top with a small margin.
				float baseY = offsets.offsetY + height/2 + height/10;
				tunerRect.y = baseY - height/2;
				tunerRectEnd.y = baseY + height/2;
			}

			for (int i = 0; i < this.lockImages.length; ++i)
			{
				Bitmap image = this.lockImages[i];

				float width = image.getWidth(), height = image.getHeight();

				float widthRatio = buttonWidth/width;
				float heightRatio = buttonHeight/height;

				float scale = widthRatio < heightRatio ? widthRatio : heightRatio;

				width *= scale;
				height *= scale;

				if (null != this.scaledLockImages[i])
				{
					this.scaledLockImages[i].recycle();
					this.scaledLockImages[i] = null;
				}

				this.scaledLockImages[i] = Bitmap.createScaledBitmap(image, Math.round(width), Math.round(height), false);

				float centerX = offsets.offsetX + this.viewWidth * 0.5f;
				lockRect.x = centerX - (width/2);
				lockRectEnd.x = centerX + (width/2);

				// Lock button is centered in the bottom button-sized slot.
				float baseY = offsets.offsetY + (float)containerHeight - buttonHeight/2;
				lockRect.y = baseY - height/2;
				lockRectEnd.y = baseY + height/2;
			}
		}

		// The bar spans the middle half of the width, inset a quarter on each side, from topRect
		// to bottomRect.
		this.barRect.set(offsets.offsetX + viewWidth/2.0f/2.0f, topRect.y, offsets.offsetX + viewWidth - viewWidth/2.0f/2.0f, bottomRect.y);

        // Converts pixel distances into fractions of the bar for dragging and flinging.
        this.invHeight = 1/this.barRect.height();

        this.layoutDirty = true;

		this.pixelsPerUnit = scaleFactor * (float) barRect.height();

		return true;
	}

	@Override
	public void setDimensions(Dimensions dimensions)
	{
		if (!showThisView) dimensions.width = 2;
	}

	/**
	 * Only touches within the tuner button's horizontal span are accepted. Vertically, at or above
	 * the tuner button's bottom is the tuner toggle, below it and down to the lock's top is the
	 * draggable bar, and lower still is the lock button.
	 */
	@Override
	public boolean onTouch(float touchX, float touchY, MotionEvent motion)
	{
		int action = motion.getAction();

		float x = motion.getX(), y = motion.getY();

		if (!showThisView || (x < this.tunerRect.x || x >  this.tunerRectEnd.x) ||
				(touchX < this.tunerRect.x || touchX >  this.tunerRectEnd.x))
			return false;

		long time = SystemClock.uptimeMillis();
		long delta = time - this.lastTouchTime;

		this.releasePending = false;

		if (action == MotionEvent.ACTION_DOWN)
		{
			AppLog.debug(LOG_TAG, "MotionEvent.ACTION_DOWN: " + x + "," + y);

			this.touching = true;

			if (y <= this.tunerRectEnd.y)
			{
				if (AppPreferences.isPro())
				{
					// Toggling off sends code 3. Toggling on while unlocked first locks to state 1
					// with code 0 and the current note, then sends code 2. Non-pro users send code
					// 12 instead.
					if (!(this.tunerOn = !this.tunerOn))
					{
						this.commandQueue.dispatch(3, 0, 0, 0);
					}
					else
					{
						if (this.lockState == 0)
						{
							this.lockState = 1;

							this.commandQueue.dispatch(0, this.noteIndex, 0, 1);
						}

						this.commandQueue.dispatch(2, this.noteIndex, 0, 0);
					}
				}
				else this.commandQueue.dispatch(12, 0, 0, 0);
			}
			else if (y <= this.lockRect.y)
			{
				this.dragging = true;
				this.velocity = 0;
			}
			else
			{
				// Cycles 0, 1, 2, 0. A nonzero state is sent with code 0. Returning to 0 stops a
				// running tuner with code 3, then sends code 1.
				this.lockState = ((lockState + 1) % 3);

				if (this.lockState != 0)
				{
					this.commandQueue.dispatch(0, this.noteIndex, 0, this.lockState);
				}
				else
				{
					if (this.tunerOn)
					{
						this.commandQueue.dispatch(3, 0, 0, 0);

						this.tunerOn = false;
					}

					this.commandQueue.dispatch(1, 0, 0, 0);
				}
			}
		}
		else if (!this.touching)
		{
			return false;
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			this.touching = false;

			AppLog.debug(LOG_TAG, "MotionEvent.ACTION_UP: " + x + "," + y);

			if (y <= this.tunerRectEnd.y)
			{
				this.releasePending = false;
			}
			else this.releasePending = y < this.lockRect.y;
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			// deltaY is positive when the finger moves up, which raises the center and so moves
			// labels up with the finger. Example: a 400 px bar showing 91.7 Hz, dragged up 40 px,
			// adds 9.17 Hz.
			float deltaY = lastY - y;

			AppLog.debug(LOG_TAG, "MotionEvent.ACTION_MOVE: " + x + "," + y);

			if (y <= this.tunerRectEnd.y || y > this.lockRect.y || !this.dragging) { }
			else
			{
				float rangeSpan = (this.highFreq - this.lowFreq);

				float centerF = this.referenceFreq + (this.invHeight * deltaY * rangeSpan);

				centerF = Math.min(this.maxPitch, centerF);
				centerF = Math.max(this.minPitch, centerF);

				setCenterPitch(centerF);

				synchronized(this)
				{
					// Velocity is the fraction of the bar per millisecond, with the elapsed time
					// floored at 1 ms. Magnitudes up to 0.0002 become 0, and larger ones are
					// capped at 0.0025.
					this.velocity = this.invHeight * deltaY / Math.max(1L, delta);

					float absoluteValue = Math.abs(this.velocity);

					if (absoluteValue <= 0.00020000001f) this.velocity = 0;
					else if (absoluteValue >= 0.0025f)
					{
						this.velocity = (this.velocity < 0) ? -0.0025f : 0.0025f;
					}
				}
			}
		}
		else
		{
			AppLog.debug(LOG_TAG, "NOTHING(" + action + "): " + x + "," + y);
		}

		this.lastY = y;
		this.lastTouchTime = time;

		return true;
	}

	public void refresh()
	{
		onRangeChanged();
	}

	/**
	 * Runs only while a release or recenter is pending. The frame gap is masked to its low 16 bits
	 * and capped at 100 ms, which limits how far one frame can move the center.
	 */
	public void animate(long elapsed)
	{
		if (showThisView && (this.releasePending || this.recenterPending))
		{
			float epsilon = Math.min(100.0f, (elapsed - this.lastFrameTime) & 0xffffL);

			synchronized(this)
			{
				float rangeSpan = (this.highFreq - this.lowFreq);

				// velocity*height*invHeight reduces to velocity, so each step adds velocity times
				// the gap times the band width; 0.001 over 16 ms with a 91.7 Hz band adds about
				// 1.47 Hz.
				float centerF = this.referenceFreq + (this.velocity * this.barRect.height() * epsilon * this.invHeight * rangeSpan);

				setCenterPitch(centerF);

				float newAbs;

				// Decay the fling; a positive newAbs means the center got clamped short of the request.
				if (this.velocity > 0)
				{
					this.velocity -= epsilon * 0.000001f;
					newAbs = centerF - this.referenceFreq;
				}
				else
				{
					this.velocity += epsilon * 0.000001f;
					newAbs = this.referenceFreq - centerF;
				}

				float oldAbs = Math.abs(this.velocity);

				// The fling stops when the clamp cut it short, when the speed drops under 0.0002,
				// or on the first recenter pass. It then snaps to the nearest note and, while
				// locked, resends the lock with that note's index.
				boolean shouldStopDragging = newAbs > 0 || oldAbs < 0.00020000001f || this.recenterPending;

				if (shouldStopDragging)
				{
					this.velocity = 0;
					this.releasePending = false;
					this.dragging = false;

					TemperamentTable temperament = TemperamentTable.getMonitor();

					if (null == this.toneSynth && null != temperament)
					{
						this.toneSynth = new FrequencyNote();
					}

					if (null != this.toneSynth)
					{
						// Snap the center to the nearest note.
						this.noteIndex = temperament.findNote(this.referenceFreq, this.toneSynth);

						setCenterPitch((float)this.toneSynth.getFrequency());

						this.toneSynth.reset();

						if (lockState != 0)
						{
							this.commandQueue.dispatch(0, this.noteIndex, 0, this.lockState);
						}
					}
				}
			}

			// Cleared after the first pass, so later passes need releasePending.
			this.recenterPending = false;
		}

		// Updated on every call, even when idle, so the next gap spans a single frame.
		this.lastFrameTime = elapsed;
	}

	/**
	 * Requires init to have created commandQueue.
	 */
	public void setCommandListener(EventDispatcher.Receiver receiver) {
		this.commandQueue.addReceiver(receiver);
	}

	/**
	 * Repeated identical readings are ignored. A new reading records its note index and moves the
	 * center only when not dragging and unlocked; releasePending makes the next animate pass snap
	 * to a note.
	 */
	public void setPitch(float value, float centerValue, int table)
	{
		if (!showThisView) return;

		if (this.pendingFreq != value || this.pendingOffset != centerValue)
		{
			this.pendingFreq = value;
			this.pendingOffset = centerValue;
			this.noteIndex = table;

			if (!this.dragging && this.lockState == 0)
			{
				setCenterPitch(centerValue);
			}

			this.releasePending = true;
		}
	}

	@Override
	public void onSettingChanged(DspParams config, DspParams.Param param) {
		boolean outOfRange = false;

		if (param.getName().equals("app_state"))
		{
			int value = param.value.getInt();

			// app_state 5 turns the tuner off with code 3 and unlocks with code 1. Each dispatch
			// is guarded because destroy leaves the queue null.
			if (value == 5)
			{
				if (tunerOn)
				{
					tunerOn = false;
					if (null != this.commandQueue)
					{
						this.commandQueue.dispatch(3, 0, 0, 0);
					}
				}

				if (lockState != 0)
				{
					lockState = 0;
					if (null != this.commandQueue)
					{
						this.commandQueue.dispatch(1, 0, 0, 0);
					}
				}
			}
		}
		else if (param.getName().equals("app_config"))
		{
			if (param.index == 11)
			{
				// outOfRange holds the new visibility. The flag and lastFrameTime change only when
				// it differs from the current one.
				boolean newValue = (outOfRange = (param.value.getInt() != 0)) != showThisView;

				if (newValue)
				{
					this.lastFrameTime = SystemClock.uptimeMillis();

					showThisView = outOfRange;
				}
			}
		}
		else if (param.getName().equals("temperament"))
		{
			// Temperament indexes 1 to 3 only mark the layout dirty. notif index 0 also drops the
			// cached table, so the next draw rebuilds the node pool.
			if
			(
				param.index == 1
					||
				param.index == 2
					||
				param.index == 3
			)
			{
				refresh();
			}
		}
		else if (param.getName().equals("notif"))
		{
			if (param.index == 0)
			{
				this.cachedTemperament = new WeakReference<TemperamentTable>(null);

				refresh();
			}
		}
	}
}
