/*
 * Keeps weak references to Paint objects so setPaintColor can recolour each one still alive, and
 * lays out the seven panel widgets of a surface. The single instance is created lazily under a
 * lock. Its constructor puts the static sharedPaint first in the list, and widgets such as the
 * error bar append their paints with addPaint. layoutSurface is static and needs no instance: it
 * picks ratios by orientation and fills the given Bounds and Dimensions in four passes, because
 * the middle widgets are placed from the edge bars.
 */
package com.ralletix.dsp.datuner.views;

import android.graphics.Color;
import android.graphics.Paint;

import app.tuner.dsp.AppLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class PaintCache 
{	
	public static boolean enabled;
	
	private static PaintCache instance;
	private static Object instanceLock = new Object();
	private Object cacheLock = new Object();
	
	private LinkedList<WeakReference<Paint>> paintRefs;
	/**
	 * Last colour passed to setPaintColor, starting as blue; sharedPaint takes it when the
	 * instance is built.
	 */
	public static int defaultColor = Color.BLUE;
	
	public static double defaultLevel = 15.0;
	public static int defaultMode = 2;
	public static Paint sharedPaint = new Paint();

	public static PaintCache getInstance() 
	{
		if (instance == null) 
		{
			synchronized (instanceLock) 
			{
				// Checked again under the lock so that two first callers cannot build two
				// instances.
				if (instance == null) 
				{
					instance = new PaintCache();
				}
			}
		}
		return instance;
	}
	
	private PaintCache()
	{
		paintRefs = new LinkedList<WeakReference<Paint>>();
		// While sharedPaint still refers to this Paint, its entry stays at the head of the list,
		// so setPaintColor always finds at least one element.
		WeakReference<Paint> paintRef = new WeakReference<Paint>(sharedPaint);
		synchronized (cacheLock)
		{
			sharedPaint.setAntiAlias(true);
			sharedPaint.setColor(defaultColor);
			sharedPaint.setTextAlign(Paint.Align.LEFT);
			sharedPaint.setTextSize(8);
			sharedPaint.setStyle(Paint.Style.FILL);
			paintRefs.addFirst(paintRef);
		}
	}

	/**
	 * Fractions of the surface width (side bars) or height (top and bottom bars), in constructor
	 * order error, right-hand, status, signal, frequency; the alternate set is used in portrait.
	 */
	private static final LayoutRatios alternateRatios = new LayoutRatios(0.10f, 0.15f, 0.10f, 0.15f, 0.125f);
	private static final LayoutRatios altBaseRatios = new LayoutRatios(0.10f, 0.15f, 0.10f, 0.15f, 0.125f);
	
	private static final LayoutRatios normalRatios = new LayoutRatios(0.16f, 0.10f, 0.10f, 0.10f, 0.10f);
	private static final LayoutRatios baseRatios = new LayoutRatios(0.16f, 0.10f, 0.10f, 0.10f, 0.10f);
	
	public static LayoutRatios ratiosFor(boolean alternateLayout)
	{
		LayoutRatios ratios = alternateRatios;
		if (!alternateLayout)
		{
			ratios = normalRatios;
		}
		return ratios;
	}

	public static void layoutSurface(DaTunaViewSurface surface, PanelWidget.Bounds[] bounds, PanelWidget.Dimensions[] dims, int w, int h)
	{
		// At most seven widgets are placed, with fixed ids: 0 surface, 1 main view, 2 left signal
		// bar, 3 right bar, 4 error bar, 5 status bar, 6 frequency bar.
		final int arraySize = Math.min(Math.min(bounds.length, dims.length), 7);
		final boolean landscape = w >= h;
		// Portrait, where the height exceeds the width, selects the alternate ratios.
		LayoutRatios ratios = ratiosFor(!landscape);
		
		// views are laid out in several passes, since later ones depend on earlier ones
		boolean[] complete = new boolean[arraySize];
		// Pass 0 places the surface and both side bars, pass 1 the status and error bars between
		// them, pass 2 the frequency bar above the error bar, and pass 3 the main view in what
		// remains; the checks assert that order.
		for (int pass = 0; pass < 4; pass++)
		{
			for (int id = 0; id < arraySize; id++)
			{
				PanelWidget.Bounds bound = bounds[id];
				PanelWidget.Dimensions dim = dims[id];
				
				switch (id)
				{
					case 0:
				{
						// the whole surface
						if (pass == 0)
						{
							dim.width = w;
							dim.height = h;
							surface.getWidget(id).setDimensions(dim);
					
							setBounds(0, 0, dim, bounds[id]);
							complete[id] = true;
							
							AppLog.info(null, "ViewSurfaceNativeView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
						}
						break;
				}
					case 1:
				{
						// main tuner view in the space left by the bars
						if (pass == 3)
						{
							AppLog.check(complete[2]);
							AppLog.check(complete[3]);
							AppLog.check(complete[5]);
							AppLog.check(complete[6]);
							// Landscape 1000×600 with the normal ratios: side bars 100 wide,
							// status and frequency bars 60 tall, error bar 96 tall, so the main
							// view is 800×384 at left 100, top 60.
							dim.width = w - dims[2].width - dims[3].width;
							dim.height = h - dims[4].height - dims[5].height - dims[6].height;
							surface.getWidget(id).setDimensions(dim);
							setBounds(bounds[2].right + 1, bounds[5].bottom + 1, dim, bounds[id]);
							complete[id] = true;
							
							AppLog.info(null, "ViewDaTunaView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
						}
						break;
				}
					case 2:
				{
						// signal bar on the left
						if (pass == 0)
						{
							dim.width = Math.round(ratios.signalRatio * w);
							dim.height = h;
							surface.getWidget(id).setDimensions(dim);
					
							setBounds(0, 0, dim, bounds[id]);
							complete[id] = true;
							
							AppLog.info(null, "ViewSignalBarView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
						}
						
						break;
					}
						
					case 5:
						// status bar at the top, between the side bars
						if (pass == 1)
						{
							AppLog.check(complete[2]);
							AppLog.check(complete[3]);
							
							dim.width = w - dims[2].width - dims[3].width;
							dim.height = Math.round(ratios.statusRatio * h);
							surface.getWidget(id).setDimensions(dim);
					
							setBounds(bounds[2].right + 1, 0, dim, bounds[id]);
							complete[id] = true;
							
							AppLog.info(null, "ViewStatusBarView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
						}
						break;

					case 3:
						// right-hand bar
							if (pass == 0)
							{
								dim.width = Math.round(ratios.righthandRatio * w);
								dim.height = h;
								surface.getWidget(id).setDimensions(dim);
						
								// Flush with the right edge: a width of 100 on a 1000-wide surface
								// starts at 900.
								setBounds(w - dim.width, 0, dim, bounds[id]);
								complete[id] = true;
								
								AppLog.info(null, "ViewRighthandBarBarView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
							}
						
						break;

					case 4:
						// error bar at the bottom, between the side bars
						if (pass == 1)
						{
							AppLog.check(complete[2]);
							AppLog.check(complete[3]);
							
							dim.width = w - dims[2].width - dims[3].width;
							dim.height = Math.round(ratios.errorRatio * h);
							surface.getWidget(id).setDimensions(dim);
							
							// Flush with the bottom: 96 tall on a 600-high surface gives a top of
							// 504.
							setBounds(bounds[2].right + 1, h - dim.height, dim, bounds[id]);
							complete[id] = true;
							
							AppLog.info(null, "ViewErrorBarView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
						}
						break;

					case 6:
						// frequency bar directly above the error bar
							if (pass == 2)
							{
								AppLog.check(complete[2]);
								AppLog.check(complete[3]);
								AppLog.check(complete[4]);
								
								dim.width = w - dims[2].width - dims[3].width;
								dim.height = Math.round(ratios.frequencyRatio * h);
								surface.getWidget(id).setDimensions(dim);

								// Stacked directly above the error bar: top 504 − 60 = 444, bottom
								// 503.
								setBounds(bounds[2].right + 1, bounds[4].top - dim.height, dim, bounds[id]);
								complete[id] = true;
								
								AppLog.info(null, "ViewFrequencyBarView: left=" + bound.left + " top=" + bound.top + " width=" + dim.width + " height=" + dim.height);
							}

						break;

					default:
						AppLog.check(false);
						break;
				}
			}
		}
		
		AppLog.info(null, "done!");
	}
	
	public static class LayoutRatios
	{
		public float errorRatio;
		public float righthandRatio;
		public float statusRatio;
		public float signalRatio;
		public float frequencyRatio;
		
		public LayoutRatios(float error, float righthand, float status, float signalBar, float frequency)
		{
			this.errorRatio = error;
			this.righthandRatio = righthand;
			this.statusRatio = status;
			this.signalRatio = signalBar;
			this.frequencyRatio = frequency;
		}
	}
	
	/**
	 * Right and bottom are inclusive, hence the −1: x 100 with width 800 gives right 899, and
	 * neighbours start at right + 1.
	 */
	private static void setBounds(int x, int y, PanelWidget.Dimensions dim, PanelWidget.Bounds numberView)
	{
		numberView.left = x;
		numberView.top = y;
		numberView.right = x + dim.width - 1;
		numberView.bottom = y + dim.height - 1;
	}

	public void addPaint(Paint paint)
	{
		synchronized (cacheLock)
		{
			// Only a weak reference is kept, so registering a paint does not keep it alive.
			paintRefs.addLast(new WeakReference<Paint>(paint));
		}
	}
	
	public void setPaintColor(int color)
	{
		defaultColor = color;
		
		synchronized (cacheLock)
		{
			Iterator<WeakReference<Paint>> iterator = paintRefs.listIterator();
			WeakReference<Paint> paintRef = iterator.next();
			// Walks every entry, dropping those whose paint has been collected and recolouring the
			// rest; the loop ends when the iterator has no next element.
			while (paintRef != null)
			{
				Paint paint = paintRef.get();
				if (paint == null)
				{
					iterator.remove();
				}
				else
				{
					paint.setColor(color);
				}
				if (iterator.hasNext())
				{
					paintRef = iterator.next();
				}
				else
				{
					paintRef = null;
				}
			}
		}
	}
}
