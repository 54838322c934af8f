/*
 * Strokes a stretch of a rectangle's outline, tracing the perimeter clockwise from the top-left
 * corner as one loop. setGeometry and setArcSpan store the box and the span, then rebuild a
 * TuningCurve from the corner distances. draw wraps a centered range into 0..1, and the curve
 * reports the pieces that range covers. The listener turns each piece into a line, and draw
 * strokes those lines. The point buffer, piece count and paint are static and shared by all
 * instances, and draw needs one of the setters to have been called first.
 */
package com.ralletix.dsp.datuner.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.tuning.TuningCurve;

public class ArcLineDrawer {
    private TuningCurve curve;
    private static float []segmentPoints = new float[16];
    private static int segmentCount = 0;
    private static Paint linePaint = null;

    private float width;
    private float height;
    private float left, top;
    private float strokeWidth;

    private float arcSpan;

    ArcLineDrawer() {
    }


    private Paint getLinePaint() {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeMiter(0.5f);
        }
        return linePaint;
    }

    /**
     * Perimeter distance at each corner; for example, width 100 and height 50 give 0, 100, 150,
     * 250, 300.
     */
    float []points = new float[5];
    // Segments 0..3 are the top, right, bottom and left edges of the rectangle.
    TuningCurve.RangeCallback listener = (segmentIndex, s, e) -> {
        float x0, x1, y0, y1;
        // Edge length from neighbouring corners: width for edges 0 and 2, height for edges 1 and
        // 3.
        float segmentRange = points[1 + segmentIndex] - points[0 + segmentIndex];
        switch (segmentIndex) {
            case 0:
                x0 = left + s * segmentRange;
                x1 = left + e * segmentRange;
                y0 = top + 0;
                y1 = top + 0;
                break;
            case 1:
                x0 = left + width;
                x1 = left + width;
                y0 = top + s * segmentRange;
                y1 = top + e * segmentRange;
                break;
            case 2:
                // The bottom edge runs right to left: with left 10 and range 100, s = 0.2 gives x0
                // = 90.
                x0 = left + (1 - s) * segmentRange;
                x1 = left + (1 - e) * segmentRange;
                y0 = height + top;
                y1 = height + top;
                break;
            default:
                x0 = left + 0;
                x1 = left + 0;
                y0 = top + (1 - s) * segmentRange;
                y1 = top + (1 - e) * segmentRange;
                break;
        }
        // Four floats per piece, so the sixteen-slot buffer fits four pieces.
        segmentPoints[getSegmentCount() * 4 + 0] = x0;
        segmentPoints[getSegmentCount() * 4 + 1] = y0;
        segmentPoints[getSegmentCount() * 4 + 2] = x1;
        segmentPoints[getSegmentCount() * 4 + 3] = y1;
        setSegmentCount(getSegmentCount() + 1);
    };

    private void updatePoints() {
        points[0] = 0;
        points[1] = width;
        points[2] = width + height;
        points[3] = (2 * width) + height;
        points[4] = (2 * width) + (2 * height);
        curve = new TuningCurve(points);
        getLinePaint().setStrokeWidth(strokeWidth);
    }

    public void draw(Canvas canvas, float position, int color) {
        // This local fraction shadows the pixel field: position 0.05 with span 0.2 wraps to left
        // 0.95 and right 0.15.
        float left = position - (arcSpan / 2);
        if(left < 0) left += 1.0f;
        float right = position + (arcSpan / 2);
        if (right >= 1.0f) right -= 1.0f;
        // Reset so the listener fills the buffer from slot 0.
        segmentCount = 0;
        curve.forEachSegment(left, right, listener);
        // Set on every call because every instance shares this paint.
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(color);
        for (int i = 0; i < segmentCount; i++) {
            canvas.drawLine(
                    segmentPoints[(i * 4) + 0],
                    segmentPoints[(i * 4) + 1],
                    segmentPoints[(i * 4) + 2],
                    segmentPoints[(i * 4) + 3],
                    linePaint
            );
        }
    }

    public void setGeometry(float w, float h, float centerX, float centerY, float strokeWidth) {
        this.width = w;
        this.height = h;
        // Center to top-left: width 100 at centerX 60 gives left 10.
        this.left = centerX - (width / 2);
        this.top = centerY - (height / 2);
        this.strokeWidth = strokeWidth;
        updatePoints();
    }

    public void setArcSpan(float span) {
        arcSpan = span;
        updatePoints();
    }

    private static int getSegmentCount() {
        return segmentCount;
    }

    private static void setSegmentCount(int segmentCount) {
        ArcLineDrawer.segmentCount = segmentCount;
    }
}
