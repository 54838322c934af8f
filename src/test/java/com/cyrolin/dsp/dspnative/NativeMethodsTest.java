/*
 * Drives the native audio code through its static entry points: after initialization, feed pushes
 * a generated sine and drains every pending result into the shared array r. A 440 Hz tone must
 * come back as 440 Hz with r[4] at 1 and r[9] near 0, while silence must leave r[5] and r[4] at
 * zero.
 */
package com.cyrolin.dsp.dspnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeMethodsTest {
    private final double[] r = new double[64];
    private boolean pitch;
    /**
     * This sample counter is kept across feed calls, so each block continues the waveform's phase
     * where the previous block stopped.
     */
    private long t;

    /** Feeds one second at 44100 Hz in 20 ms blocks; returns the last Hz reported. */
    private double feed(double hz, double amplitude) {
        float[] pcm = new float[882];
        double found = 0;
        pitch = false;
        for (int k = 0; k < 50; k++) {
            for (int i = 0; i < pcm.length; i++, t++)
                pcm[i] = (float) (amplitude * Math.sin(2 * Math.PI * hz * t / 44100));
            NativeMethods.sendAudioFloat(pcm, pcm.length);
            // Drains every result queued by this block. Because pitch is reset at the start of
            // feed, it ends up holding the flag of the last result drained.
            while (NativeMethods.pollProcess(r.length, r) > 0) {
                pitch = r[5] > 0;
                if (pitch)
                    found = r[10];
            }
        }
        return found;
    }

    @Test
    public void sineIsMeasuredAndSilenceIsNoSignal() {
        assertTrue(NativeMethods.initialize(RuntimeEnvironment.getApplication()));
        NativeMethods.init(44100, 440, 5, 1024, 4, 650, 25, 50, 41, 50);
        NativeMethods.initDbMonitor(true, 16, -96.33 + 100, 1, -1, -1, 0.7, 6);

        assertEquals(440.0, feed(440, 0.5), 0.01);
        assertEquals(0.0, r[9], 0.05);
        assertEquals(1.0, r[4], 0);

        feed(0, 0);
        assertFalse(pitch);
        assertEquals(0.0, r[4], 0);
    }
}
