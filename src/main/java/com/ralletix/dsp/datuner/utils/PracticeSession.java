/*
 * Holds one practice session's start and end times in milliseconds, a recording flag and an
 * optional audio file. It stores them in the private "PracticeChallenge" preferences under four
 * keys built from a caller-chosen index. save writes all four keys for that index, overwriting any
 * earlier session there. load reads them back into a new immutable instance.
 */
package com.ralletix.dsp.datuner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Locale;

public class PracticeSession {

    private final long startTime;
    private final long endTime;
    private final boolean recording;
    private final File audioFile;

    public PracticeSession(long start, long end, boolean hasRecording, File file) {
        startTime = start;
        endTime = end;
        recording = hasRecording;
        audioFile = file;
    }

    /**
     * Missing keys give a session with times of 0, no recording and a null file, whose duration is
     * 0 seconds.
     */
    public static PracticeSession load(Context context, int index) {
        SharedPreferences preferences = context.getSharedPreferences("PracticeChallenge", Context.MODE_PRIVATE);

        // Locale.US keeps the digits in the keys the same whatever the device's locale.
        long start = preferences.getLong(
                String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_START_TIME", index),
                0L
        );

        long end = preferences.getLong(
                String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_END_TIME", index),
                0L
        );

        boolean recording = preferences.getBoolean(
                String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_IS_RECORDING", index),
                false
        );

        String fileName = preferences.getString(
                String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_AUDIO_FILE", index),
                null
        );

        File file = null;
        // If no name was stored, the file stays null.
        if (fileName != null) {
            file = new File(fileName);
        }

        return new PracticeSession(start, end, recording, file);
    }

    public File getAudioFile() {
        return audioFile;
    }

    public long getDurationSeconds() {
        // Integer division drops the remainder: start 1000 and end 62500 give 61500 / 1000 = 61
        // seconds.
        return (endTime - startTime)/1000;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isRecording() {
        return recording;
    }

    public void save(Context context, int index) {
        SharedPreferences preferences = context.getSharedPreferences("PracticeChallenge", Context.MODE_PRIVATE);

        // A null audio file writes a null string, which SharedPreferences treats as removing the
        // key, so load then returns a null file. apply commits in memory at once and writes to
        // disk in the background.
        preferences
                .edit()
                .putLong(
                        String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_START_TIME", index),
                        startTime
                )
                .putLong(
                        String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_END_TIME", index),
                        endTime
                )
                .putBoolean(
                        String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_IS_RECORDING", index),
                        recording
                )
                .putString(
                        String.format(Locale.US, "PREFS_KEY_PRACTICE_SESSION_%d_AUDIO_FILE", index),
                        audioFile != null ? audioFile.getAbsolutePath() : null
                )
                .apply();
    }

}
