/*
 * Keeps a shared offset and the points it creates. Each point stores absolute coordinates, and its
 * relative value is its absolute value minus the offset. shiftOffset moves every live point by the
 * change in offset, so relative values stay the same. Points are held through weak references, so
 * the tracker does not keep them alive. Cleared references are dropped during shiftOffset and on
 * every 256th point created. Only the reference list is guarded by lock; the offsets and the
 * counter are not.
 */
package com.ralletix.dsp.datuner.views;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class OffsetTracker {

    /**
     * Writing these fields directly does not move any point; only shiftOffset does.
     */
    public float offsetX = 0;
    public float offsetY = 0;

    /**
     * Counts the points created so far; the OffsetPoint constructor uses it to purge the list on
     * every 256th point.
     */
    public int operationCount = 0;
    private LinkedList<WeakReference<OffsetPoint>> references = new LinkedList<>();

    private Object lock = new Object();

    private void purgeStaleReferences() {
        synchronized (lock) {

            // Rotates through the list exactly size() times: each entry is taken from the front
            // and put back at the end if its point still exists, so the order is kept and cleared
            // entries are dropped.
            for (int i = references.size(); i > 0; --i) {
                WeakReference<OffsetPoint> ref = references.removeFirst();

                OffsetPoint point = ref.get();

                if (point != null)
                    references.addLast(ref);
            }
        }
    }

    public void shiftOffset(float newOffsetX, float newOffsetY) {

        // Example: moving the offset from 10 to 25 gives a shift of 15, so a point at x = 12
        // (relative 2) moves to 27 and is still at relative 2.
        float shiftX = newOffsetX - offsetX;
        float shiftY = newOffsetY - offsetY;

        offsetX = newOffsetX;
        offsetY = newOffsetY;

        synchronized (lock) {
            for (int i = references.size(); i > 0; --i) {
                WeakReference<OffsetPoint> ref = references.removeFirst();

                OffsetPoint point = ref.get();

                if (point != null) {
                    point.x += shiftX;
                    point.y += shiftY;
                    references.addLast(ref);
                }
            }
        }
    }

    public OffsetPoint newPoint() {

        OffsetPoint result = new OffsetPoint();

        synchronized (lock) {
            WeakReference<OffsetPoint> ref = new WeakReference<>(result);

            references.add(ref);
        }

        return result;
    }

    public class OffsetPoint {
        public float x;
        public float y;

        /**
         * Relative (0, 0) places a new point exactly at the current offset.
         */
        private OffsetPoint() {
            setRelativeX(0);
            setRelativeY(0);

            ++operationCount;

            // Drop references to collected points every 256 created points
            if ((operationCount & 0xff) == 0)
                purgeStaleReferences();
        }

        public int getRoundedX() {
            // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
            return Math.round(x);
        }

        public float getRelativeX() {
            return x - OffsetTracker.this.offsetX;
        }

        public int getRoundedRelativeX() {
            return Math.round(x - OffsetTracker.this.offsetX);
        }

        public void setRelativeX(float relativeX) {
            this.x = relativeX + OffsetTracker.this.offsetX;
        }

        /**
         * The int overloads store the same value as the float versions.
         */
        public void setRelativeX(int relativeX) {
            this.x = relativeX + OffsetTracker.this.offsetX;
        }

        public int getRoundedY() {
            return Math.round(y);
        }

        public float getRelativeY() {
            return y - OffsetTracker.this.offsetY;
        }

        public void setRelativeY(float relativeY) {
            this.y = relativeY + OffsetTracker.this.offsetY;
        }

        public void setRelativeY(int relativeY) {
            this.y = relativeY + OffsetTracker.this.offsetY;
        }
    }

}
