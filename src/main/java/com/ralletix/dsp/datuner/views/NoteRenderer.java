/*
 * Lays out and draws a three-part note label (name, description and octave) for the tuner display.
 * The renderer owns three shared paints and the layout settings. createNote hands out NoteSlot
 * objects that measure their note with those paints and cache the offsets, and draw only reads
 * those cached offsets. updateSize picks a text size that fits the view, then notifyNotes makes
 * every live slot lay itself out again, so a size or anchor change reaches all slots. Slots lock
 * on themselves, the renderer locks on itself, and noteRefs has its own lock.
 */
package com.ralletix.dsp.datuner.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.LabeledNote;
import app.tuner.dsp.TemperamentTable;

import com.ralletix.dsp.datuner.utils.PointF;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class NoteRenderer {

	// Anchor factors, scaled by each label's width and text size
	private PointF anchorA;
	private PointF anchorB;
	private PointF anchorC;

	/**
	 * Size ratios of the second and third labels to the main text size, applied in updateSize;
	 * until they are set they are zero, which gives zero-size text.
	 */
	private float bSizeScale;
	private float cSizeScale;
	
	private Paint primaryPaint;
	private Paint secondaryPaint;
	private Paint tertiaryPaint;
	
	private int viewWidth = 0;
	private int viewHeight = 0;

	/**
	 * Weak references, so slots their owners drop are pruned by the next notifyNotes instead of
	 * being kept alive.
	 */
	private LinkedList<WeakReference<NoteSlot>> noteRefs = new LinkedList<WeakReference<NoteSlot>>();
	
	/**
	 * Per-slot layout results: the measured width of each label, the width spanning all three
	 * boxes, and each label's top-left offset from the draw origin.
	 */
	private static class LabelMetrics {
		float widthA = 0;
		float widthB = 0;
		float widthC = 0;
		
		float totalWidth = 0;
		
		float leftA = 0;
		float leftB = 0;
		float leftC = 0;
		
		float topA = 0;
		float topB = 0;
		float topC = 0;
	};
	
	/**
	 * One displayed note: the loaded note, its cached layout and a valid flag that gates drawing.
	 * It reads the renderer's shared paints and anchors, so changing those changes every slot.
	 */
	public class NoteSlot {
		
		private LabeledNote note;
		private LabelMetrics metrics;
		private boolean valid;
		
		private float[] glyphWidths;		
		
		private int index;
		
		private NoteSlot() {
			metrics = new LabelMetrics();
			valid = false;
			// Scratch buffer for getTextWidths; only the first 64 glyphs of a label count toward
			// its width.
			glyphWidths = new float[64];
			// Matches no note index, so the first layout always loads a note.
			index = -1000;
		}
		
		public void refresh() {
			layoutNote(index, true);
		}
		
		public void draw(Canvas canvas, float left, float top) {
			synchronized(this) {
				if (valid) {
					if (primaryPaint != null && tertiaryPaint != null && secondaryPaint != null) {
						// drawText takes a baseline, so the text size is added to each box top to
						// put the text inside its box.
						canvas.drawText(note.getNoteName(), left + metrics.leftA, top + metrics.topA + primaryPaint.getTextSize(), primaryPaint);
						canvas.drawText(note.getNoteDescription(), left + metrics.leftB, top + metrics.topB + secondaryPaint.getTextSize(), secondaryPaint);
						canvas.drawText(note.getOctaveLabel(), left + metrics.leftC, top + metrics.topC + tertiaryPaint.getTextSize(), tertiaryPaint);
					}
				}
			}
		}
		
		public void setColor(int color) {
			synchronized(this) {
				// Only primaryPaint is checked, since release nulls all three paints together.
				if (primaryPaint != null) {
					primaryPaint.setColor(color);
					secondaryPaint.setColor(color);
					tertiaryPaint.setColor(color);
				}
			}
		}
		
		void layoutNote(int _index, boolean force) {
			synchronized(this) {
				try {
					TemperamentTable temperament = TemperamentTable.getMonitor();
					if (temperament != null) {
						if (_index < temperament.getNoteCount()) {
							if (_index == 0) {
								AppLog.info("", "");
							}
							// Skips reloading when the same index is already laid out, unless
							// forced; refresh and updateSize force it because paint sizes may have
							// changed.
							if (force || _index != index || !valid) {
								index = _index;
								if (note == null) {
									note = new LabeledNote();
								}
																
								boolean result = temperament.loadNote(index, note, true);
								
								if (result) {
									String label;
									int count;
									
									metrics.widthA = 0;
									label = note.getNoteName();
									// Each label's width is the sum of its per-glyph widths in its
									// own paint.
									primaryPaint.getTextWidths(label, glyphWidths);
									count= Math.min(label.length(), 64);
									for (int i = 0; i < count; i++) {
										metrics.widthA = metrics.widthA + glyphWidths[i];
									}

									metrics.widthB = 0;
									label = note.getNoteDescription();
									secondaryPaint.getTextWidths(label, glyphWidths);
									count= Math.min(label.length(), 64);
									for (int i = 0; i < count; i++) {
										metrics.widthB = metrics.widthB + glyphWidths[i];
									}

									metrics.widthC = 0;
									label = note.getOctaveLabel();
									tertiaryPaint.getTextWidths(label, glyphWidths);
									count= Math.min(label.length(), 64);
									for (int i = 0; i < count; i++) {
										metrics.widthC = metrics.widthC + glyphWidths[i];
									}

									RectF boundsA;
									{
										// Label A's box is shifted right by its width times anchor
										// x and centred vertically at text size times anchor y; it
										// is one text size tall.
										float left = metrics.widthA * anchorA.xCoord;
										float y = primaryPaint.getTextSize() * anchorA.yCoord;
										float height;
										{
											height = primaryPaint.getTextSize() / 2.0f;
										}
										boundsA = new RectF(left, y - height, left + metrics.widthA, y + height);
									}
									
									RectF boundsB;
									{
										float left = metrics.widthB * anchorB.xCoord;
										float y = secondaryPaint.getTextSize() * anchorB.yCoord;
										float rightA;
										{
											rightA = boundsA.right;
										}
										float height;
										{
											height = secondaryPaint.getTextSize();
										}
										// B starts at A's right edge and hangs from A's top; C
										// also starts there and sits on A's bottom. Each is then
										// moved further by its own anchor.
										boundsB = new RectF(left + rightA, y + boundsA.top, left + rightA + metrics.widthB, y + boundsA.top + height);
									}
									
									RectF boundsC;
									{
										float left = metrics.widthC * anchorC.xCoord;
										float y = tertiaryPaint.getTextSize() * anchorC.yCoord;
										float rightA;
										{
											rightA = boundsA.right;
										}
										float height;
										{
											height = tertiaryPaint.getTextSize();
										}
										boundsC = new RectF(left + rightA, y + boundsA.bottom - height, left + rightA + metrics.widthC, y + boundsA.bottom);
									}
									
									float right = Math.max(Math.max(boundsA.right, boundsC.right), boundsB.right);
									float left = Math.min(Math.min(boundsA.left, boundsC.left), boundsB.left);
									
									// Example: widths 40, 30 and 20 with zero anchors put A at
									// 0..40 and B and C from 40, so the total is 70. That gives
									// leftA -35 and leftB and leftC 5, making draw's left the
									// centre of the group.
									metrics.totalWidth = right - left;
									{
										metrics.leftA = boundsA.left - metrics.totalWidth / 2.0f;
										metrics.topA = boundsA.top;

										metrics.leftB = boundsB.left - metrics.totalWidth / 2.0f;
										metrics.topB = boundsB.top;

										metrics.leftC = boundsC.left - metrics.totalWidth / 2.0f;
										metrics.topC = boundsC.top;
									}
									valid = true;
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure hides the slot until a later layout succeeds.
					valid = false;
					AppLog.warningWithException(this.getClass().getName(), "Exception in setNoteToRender()", e);
				}
			}
		}
		
		/**
		 * These setters write renderer-wide fields, so a change through one slot affects all
		 * slots; the new values take effect on the next layout or updateSize.
		 */
		public void setCSizeScale(float sizeScale) {
			synchronized(this) {
				cSizeScale = sizeScale;
			}
		}

		public void setBSizeScale(float sizeScale) {
			synchronized(this) {
				bSizeScale = sizeScale;
			}
		}

		public void setAnchorC(PointF anchor) {
			synchronized(this) {
				anchorC = anchor;
			}
		}

		public void setAnchorB(PointF anchor) {
			synchronized(this) {
				anchorB = anchor;
			}
		}

		public void setAnchorA(PointF anchor) {
			synchronized(this) {
				anchorA = anchor;
			}
		}
		
		public void setPrimaryTypeface(Typeface face) {
			synchronized(this) {
				if (tertiaryPaint != null) {
					tertiaryPaint.setTypeface(face);
				}
			}
		}
		
		public void setSecondaryTypeface(Typeface face) {
			synchronized(this) {
				if (secondaryPaint != null) {
					secondaryPaint.setTypeface(face);
				}
			}
		}
		
		public void setTertiaryTypeface(Typeface face) {
			synchronized(this) {
				if (primaryPaint != null) {
					primaryPaint.setTypeface(face);
				}
			}
		}
		
	}
	
	/**
	 * These sizes hold only until updateSize derives sizes from the view.
	 */
	public NoteRenderer() {
		super();
		
		primaryPaint = new Paint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setColor(Color.WHITE);
		primaryPaint.setTextAlign(Paint.Align.LEFT);        
		primaryPaint.setTextSize(32.0f);
	
		secondaryPaint = new Paint();
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setColor(Color.WHITE);
		secondaryPaint.setTextAlign(Paint.Align.LEFT);        
		secondaryPaint.setTextSize(20.0f);
		
		tertiaryPaint = new Paint();
		tertiaryPaint.setAntiAlias(true);
		tertiaryPaint.setColor(Color.WHITE);
		tertiaryPaint.setTextAlign(Paint.Align.LEFT);        
		tertiaryPaint.setTextSize(20.0f);
	}
		
	/**
	 * Rotates through the list once: each live reference goes back to the end after its slot
	 * refreshes, cleared ones are dropped, and the survivors keep their order.
	 */
	private void notifyNotes() {
		synchronized(noteRefs) {
			for (int i = noteRefs.size(); i > 0; i--) {
				WeakReference<NoteSlot> ref = noteRefs.removeFirst();
				NoteSlot slot = ref.get();
				if (slot != null) {
					slot.refresh();
					noteRefs.addLast(ref);
				}
			}
		}
	}
	
	public void clearNoteRefs() {
		synchronized(noteRefs) {
			noteRefs.clear();
		}
	}
	
	/**
	 * Registers the slot so size changes relayout it, and checks that fewer than 30 slots are
	 * registered.
	 */
	public NoteSlot createNote() {
		NoteSlot slot = new NoteSlot();
		WeakReference<NoteSlot> ref = new WeakReference<NoteSlot>(slot);
		synchronized(noteRefs) {
			noteRefs.add(ref);
			AppLog.check(noteRefs.size() < 30);

			return slot;
		}
	}
	
	/**
	 * Once the paints are null, draw and setColor do nothing.
	 */
	public void release() {
		synchronized(this) {
			primaryPaint = null;
			secondaryPaint = null;
			tertiaryPaint = null;
			
			noteRefs.clear();
		}
	}
	
	/**
	 * Adjust the size of the displayed note.
	 */
	public void updateSize(int width, int height, boolean force) {
		synchronized(this) {
			// Unless forced, an unchanged size skips all work.
			if (!force) {
				if (width == viewWidth && height == viewHeight) {
					return;
				}
			}
			viewWidth = width;
			viewHeight = height;
			
			float textSize;
			{
				textSize = height * 0.5f;
			}
			primaryPaint.setTextSize(textSize);
			secondaryPaint.setTextSize(textSize * bSizeScale);
			tertiaryPaint.setTextSize(textSize * cSizeScale);
			
			// Determine maximum text width as text height changes, and increase/decrease text height for best result.
			
			TemperamentTable temperament = TemperamentTable.getMonitor();
			// This slot is only for measuring; it is not registered, so notifyNotes never touches
			// it.
			NoteSlot slot = new NoteSlot();
			if (temperament != null) {
				int count = temperament.getNoteCount();
				// Samples about twelve notes spread across the table, starting at index 1, to find
				// the widest label.
				int step = Math.max(count / 12, 1);
				
				float maxWidth = 0.0f;
				float maxTextSize = 0.0f;
				
				for (int i = 1; i < count; i += step) {
					slot.layoutNote(i, true);
					
					float width2 = slot.metrics.totalWidth;
					if (width2 > maxWidth) {
						maxWidth = width2;
					}
					
					float textSize2 = primaryPaint.getTextSize();
					if (textSize2 > maxTextSize) {
						maxTextSize = textSize2;
					}
				}
				
				// Example: a 300x100 view gives text size 50. If the widest sample is 400,
				// 0.95*300/400 = 0.7125 while the height ratio is 50/50 = 1, so the text shrinks
				// to about 35.6.
				float maxTextSize2 = 0.95f * viewWidth / maxWidth;
				float maxTextSizeHeight = 0.5f * viewHeight / maxTextSize;
				
				textSize = textSize * Math.min(maxTextSize2, maxTextSizeHeight);	
				primaryPaint.setTextSize(textSize);
				secondaryPaint.setTextSize(textSize * bSizeScale);
				tertiaryPaint.setTextSize(textSize * cSizeScale);
			}
			
			notifyNotes();
		}
	}
	
	/**
	 * Reapplies the last size with force, for example after the scales or anchors change; it does
	 * nothing until updateSize has stored a positive size.
	 */
	public synchronized void relayout() {
		if (viewWidth > 0 && viewHeight > 0) {
			updateSize(viewWidth, viewHeight, true);
		}
	}
}
