/*
 * Checks that a PracticeSession saved under an index reads back with its duration, recording flag
 * and audio path, that an index never saved reads back as an empty session rather than null, and
 * that a session saved under one default locale reads back under another.
 */
package com.ralletix.dsp.datuner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PracticeSessionTest {

    @Test
    public void savedSessionLoadsBackAndUnsavedIndexIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // The test expects 61 seconds from 1000 and 62500: their difference is 61500 ms, cut down
        // to whole seconds.
        new PracticeSession(1000L, 62500L, true, new File("/tmp/s1.m4a")).save(context, 3);

        PracticeSession loaded = PracticeSession.load(context, 3);
        assertEquals(61, loaded.getDurationSeconds());
        assertTrue(loaded.isRecording());
        assertEquals("/tmp/s1.m4a", loaded.getAudioFile().getPath());

        // Index 4 was never saved: load still returns an object, with zero duration and no file.
        PracticeSession missing = PracticeSession.load(context, 4);
        assertEquals(0, missing.getDurationSeconds());
        assertNull(missing.getAudioFile());
    }

    @Test
    public void sessionsSavedBeforeALocaleChangeStillLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            new PracticeSession(1000L, 62500L, false, null).save(context, 2);
            // Arabic (Egypt) formats numbers with other digits, so stored values written or parsed
            // with the default locale would not read back.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertEquals(61, PracticeSession.load(context, 2).getDurationSeconds());
        } finally {
            // Restores the default locale so later tests in the same JVM see the one they started
            // with.
            Locale.setDefault(before);
        }
    }
}
