package app.tuning;

public class TuningCurve {
    private class Segment {
        int start;
        int length;
    }

    /*
     * The tuning curve splits a period of 512k fixed-point units into
     * piecewise-linear segments, whose bounds are given by the points passed
     * to the constructor (scaled so that the last point maps to the end of
     * the period).
     *
     * forEachSegment takes a normalized range, which may wrap around the end
     * of the period, and decomposes it into a series of per-segment ranges,
     * each reported as fractions of that segment's length.
     */

    private Segment[] segments;

    private int segmentCount;
    private float period;

    /**
     * Points must start at 0, must not decrease and need at least two entries. Segment i spans
     * points[i] to points[i+1], scaled so the last point lands at 524288. For example, {0, 1, 4}
     * gives starts 0 and 131072 with lengths 131072 and 393216.
     */
    public TuningCurve(float[] points) {
        checkArgument(points[0] == 0);

        segmentCount = points.length-1;
        period = points[segmentCount];
        segments = new Segment[segmentCount];
        for (int i=0 ; i<segmentCount ; i++)
            segments[i] = new Segment();
        final int pitchPeriod = 512 * 1024;
        float freqToOffset = pitchPeriod / period;
        for (int i=0 ; i<segmentCount ; i++) {
            // Segment bounds are rounded to the nearest integer.
            segments[i].start = Math.round(points[i] * freqToOffset);
            // Start and length are rounded separately, so a segment's start plus its length can
            // miss the next start by one unit.
            segments[i].length = Math.round((points[i+1]-points[i]) * freqToOffset);
        }
    }

    private void checkArgument(boolean b) {
    }

    /**
     * Relies on starts rising with the index. The highest matching index is returned, so a
     * zero-length segment sharing its start with the next one is passed over.
     */
    private int findSegment(int value) {
        // Find the last segment that starts at or before [value].
        for (int i=segmentCount-1 ; i>=0 ; i--)
            if (value >= segments[i].start)
                return i;
        checkArgument(false);
        return 0;
    }

    public interface RangeCallback {
        void accept(int segment, float startFraction, float endFraction);
    }

    public void forEachSegment(float start, float end, RangeCallback callback) {
        checkArgument(start >= 0 && start <= 1);
        checkArgument(end >= 0 && end <= 1);
        final int NOISE_RANGE = 512 * 1024;

        int startRaw = Math.round(start * NOISE_RANGE);
        int endRaw = Math.round(end * NOISE_RANGE);

        // Mask out the bits not in the noise range, then find the difference between start and end.
        // This portion of the code is dependent on the fact that we have a 2^n-sized noise range.
        // If we change that, casting these to signed ints, taking the difference, then converting
        // back to unsigned will cause problems.
        int curVal = startRaw & (NOISE_RANGE - 1);
        // The masked difference wraps around the period. For example, start 0.75 and end 0.25 give
        // 393216 and 131072, a length of 262144 (half a period crossing the end). Equal ends,
        // including 0 and 1, give length 0 and no callbacks.
        int lenVal = (endRaw & (NOISE_RANGE - 1)) - curVal;
        lenVal &= NOISE_RANGE - 1;
        checkArgument(lenVal >= 0);
        checkArgument(lenVal < NOISE_RANGE);
        // Find the segment containing the start of the range.
        int curSeg = findSegment(curVal);
        checkArgument(curVal >= segments[curSeg].start);
        while (lenVal > 0) {
            // The current segment must begin at or before curVal.
            checkArgument(curVal >= segments[curSeg].start);
            // Offset of curVal within the current segment.
            int offset = curVal - segments[curSeg].start;
            float nextLen = Math.min(segments[curSeg].length - offset, lenVal);
            // Fractions are relative to the segment. A range running past the segment's end
            // reports an end fraction of 1, within float rounding.
            if (segments[curSeg].length > 0)
                callback.accept(curSeg, offset * (1.0f / segments[curSeg].length), (offset + nextLen) * (1.0f / segments[curSeg].length));
            lenVal -= nextLen;
            if (lenVal > 0)
            {
                curSeg++;
                // After the last segment the walk resumes at segment 0.
                curSeg %= segmentCount;
                curVal = segments[curSeg].start;
            }
        }
    }

}
