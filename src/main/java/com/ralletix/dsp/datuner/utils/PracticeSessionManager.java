/*
 * Controls one practice-session button with its timer and recording views, and keeps the finished
 * sessions, loaded from and saved to preferences by index. Taps on the button alternate between
 * startSession and stopSession; while a session runs, a main-thread Handler repeats updateViews
 * every second. When recording, a background thread moves AudioRecord frames into an AudioEncoder
 * until stopSession clears recordingActive and joins it. Playback uses one MediaPlayer at a time,
 * and starts, stops and list changes are announced to a static listener list shared by every
 * instance. release ends a running session, playback and the tick.
 */
package com.ralletix.dsp.datuner.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.IapBaseActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.tuner.dsp.AppLog;
import app.tuning.AudioEncoder;

/**
 * Runs practice sessions. The session button starts and stops one, the timer view counts while it
 * runs, and when the microphone is allowed the session is recorded (AAC in MP4, through
 * AudioEncoder) and the recording view shows. Finished sessions are kept in the
 * "PracticeChallenge" preferences and can be played back, shared or sent.
 */
public class PracticeSessionManager {

    /**
     * Listeners are notified over a copy of the list, so one can unregister itself from inside a
     * callback.
     */
    public interface Listener {
        void onSessionStarted();

        void onPlaybackStateChanged(PracticeSession session, boolean playbackActive);

        void onSessionsChanged();
    }

    /**
     * Static, so registrations outlive any one manager until they are unregistered.
     */
    private static final List<Listener> listeners = new ArrayList<>();
    /**
     * Number of saved sessions; they are stored under indices 0 to count - 1.
     */
    private static final String KEY_COUNT = "PREFS_KEY_PRACTICE_SESSION_COUNT";
    /**
     * Recording rate in Hz, used for both the AudioRecord and the encoder.
     */
    private static final int SAMPLE_RATE = 44100;
    /** 1024 samples, one AAC frame, so a read always fits the encoder's input buffer. */
    private static final int FRAME_BYTES = 2048;

    private final Activity activity;
    private final View button;
    private final View timer;
    private final View recording;
    private final List<PracticeSession> sessions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::updateViews;

    /** 0 while no session runs. */
    private long startTime;
    /**
     * Set only once recording has fully started; null means the session has no recording, which
     * hides the recording view and leaves nothing to play.
     */
    private File audioFile;
    private Thread recordThread;
    /**
     * Volatile because the main thread clears it while the recording thread polls it.
     */
    private volatile boolean recordingActive;
    private MediaPlayer player;
    private PracticeSession playingSession;

    public PracticeSessionManager(Activity activity, Theme theme, View button, View timer, View recording) {
        this.activity = activity;
        this.button = button;
        this.timer = timer;
        this.recording = recording;

        // Each stored index is loaded in turn, so the list starts out in save order.
        int count = prefs().getInt(KEY_COUNT, 0);
        for (int i = 0; i < count; i++) {
            sessions.add(PracticeSession.load(activity, i));
        }

        // A default button colour leaves the button's background tint untouched; the timer and
        // recording views are always tinted.
        style(button, theme.mPracticeSessionButtonColorDefault ? null : theme.mPracticeSessionButtonColorInt,
                theme.mPracticeSessionButtonTextColorInt);
        style(timer, theme.mPracticeSessionTimerButtonColorInt, theme.mPracticeSessionTimerButtonTextColorInt);
        style(recording, theme.mPracticeSessionRecordingButtonColorInt, theme.mPracticeSessionRecordingButtonTextColorInt);
        button.setOnClickListener(v -> {
            // startTime doubles as the running flag, so one tap starts a session and the next
            // stops it.
            if (startTime == 0) {
                startSession();
            } else {
                stopSession();
            }
        });
        // Puts the views in the idle state: timer and recording views hidden.
        updateViews();
    }

    public static void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    private static void style(View view, Integer tint, int textColor) {
        if (tint != null) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(tint));
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("PracticeChallenge", Context.MODE_PRIVATE);
    }

    /**
     * The live list: the fragment sorts it and hands it to its adapter.
     */
    public List<PracticeSession> getSessions() {
        return sessions;
    }

    public PracticeSession getPlayingSession() {
        return playingSession;
    }

    private void startSession() {
        stopPlayback();
        startTime = System.currentTimeMillis();
        // Cleared so that a session without a recording does not point at the previous session's
        // file.
        audioFile = null;
        // Without the microphone permission the session is only timed; no permission is requested
        // here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
        updateViews();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted();
        }
    }

    private void startRecording() {
        File dir = new File(activity.getFilesDir(), "practice_sessions");
        File file = new File(dir, "session_" + startTime + ".m4a");
        // The record buffer is the platform minimum, but never under 4096 bytes, which is two
        // FRAME_BYTES reads.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord startedRecord = null;
        AudioEncoder startedEncoder = null;
        try {
            dir.mkdirs();
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // Each resource is noted as soon as it exists, so the catch releases only what was
            // actually created or started.
            startedRecord = record;
            AudioEncoder encoder = new AudioEncoder(file.getPath(), SAMPLE_RATE, 64000, 1);
            encoder.startEncoding();
            startedEncoder = encoder;
            record.startRecording();
            // audioFile is set only after every step succeeded, so a failure leaves it null and
            // the session is saved without audio.
            audioFile = file;
            recordingActive = true;
            // From here on the thread owns the recorder and the encoder and closes them when it
            // exits.
            recordThread = new Thread(() -> record(record, encoder), "PracticeSessionRecorder");
            recordThread.start();
        } catch (Exception e) {
            // The session still runs and is kept, only without a recording.
            AppLog.errorWithThrowable(getClass().getName(), "Could not start recording.", e);
            if (startedRecord != null) {
                startedRecord.release();
            }
            if (startedEncoder != null) {
                startedEncoder.stopEncoding();
            }
        }
    }

    /**
     * Runs on the recording thread: microphone samples go to the encoder until the session stops.
     */
    private void record(AudioRecord record, AudioEncoder encoder) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(FRAME_BYTES);
        while (recordingActive) {
            buffer.clear();
            // A negative result is an error code and ends the recording loop.
            int read = record.read(buffer, FRAME_BYTES);
            if (read < 0) {
                break;
            }
            // An empty frame would tell the encoder the stream ended.
            if (read > 0) {
                buffer.limit(read);
                encoder.encodeFrame(buffer, read);
            }
        }
        // The recorder and encoder are stopped on this thread after the last frame, not by
        // stopSession.
        record.stop();
        record.release();
        encoder.stopEncoding();
    }

    private void stopSession() {
        // Clearing the flag ends the loop; the join waits until the recorder and encoder are
        // stopped before the session is saved.
        recordingActive = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException ignored) {
            }
            recordThread = null;
        }
        // The recording flag follows audioFile, which is null when recording never started.
        PracticeSession session = new PracticeSession(startTime, System.currentTimeMillis(), audioFile != null, audioFile);
        // Saved under the next free index, whatever order the list is sorted in.
        int index = prefs().getInt(KEY_COUNT, 0);
        session.save(activity, index);
        // E.g. with 3 saved sessions this one is stored at index 3 and the count becomes 4.
        prefs().edit().putInt(KEY_COUNT, index + 1).apply();
        sessions.add(session);
        // Reset before updateViews, so the views show the idle state and the tick is not posted
        // again.
        startTime = 0;
        updateViews();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSessionsChanged();
        }
    }

    /**
     * Shows the running time and the recording mark, and ticks again each second while a session
     * runs.
     */
    private void updateViews() {
        // Removing the pending tick first keeps at most one scheduled, however often this runs.
        handler.removeCallbacks(tick);
        boolean running = startTime != 0;
        button.setSelected(running);
        if (button instanceof TextView) {
            ((TextView) button).setText(running ? R.string.practice_session_stop : R.string.practice_session_start);
        }
        timer.setVisibility(running ? View.VISIBLE : View.GONE);
        recording.setVisibility(running && audioFile != null ? View.VISIBLE : View.GONE);
        if (running) {
            // E.g. 125 seconds shows as 2:05.
            long secs = (System.currentTimeMillis() - startTime) / 1000;
            if (timer instanceof TextView) {
                ((TextView) timer).setText(String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60));
            }
            handler.postDelayed(tick, 1000);
        }
    }

    /**
     * Sessions without a recording have nothing to play.
     */
    public void startPlayback(PracticeSession session) {
        // Any earlier player is released and its listeners are told before the new one starts.
        stopPlayback();
        if (session.getAudioFile() == null) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(session.getAudioFile().getPath());
            // When the file plays to its end, the player is released and listeners are told
            // playback stopped, the same as a manual stop.
            mediaPlayer.setOnCompletionListener(mp -> stopPlayback());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            AppLog.errorWithThrowable(getClass().getName(), "Could not play the session.", e);
            // On failure no listener is told; player and playingSession are already null from the
            // stop above.
            mediaPlayer.release();
            return;
        }
        player = mediaPlayer;
        playingSession = session;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackStateChanged(session, true);
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared before listeners run, so getPlayingSession already returns null inside their
        // callbacks.
        PracticeSession session = playingSession;
        playingSession = null;
        if (session != null) {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(session, false);
            }
        }
    }

    public void shareSession(PracticeSession session) {
        startShareIntent(session, false);
    }

    /**
     * Like share, with a subject line, for sending the session to someone by mail or message.
     */
    public void sendSession(PracticeSession session) {
        startShareIntent(session, true);
    }

    private void startShareIntent(PracticeSession session, boolean withSubject) {
        // E.g. 125 seconds fills the text with 2 minutes and 5 seconds.
        long secs = session.getDurationSeconds();
        String text = activity.getString(R.string.practice_session_share_text,
                DateFormat.getDateInstance(DateFormat.LONG).format(new Date(session.getStartTime())), secs / 60, secs % 60);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (withSubject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
        }
        // Without an existing audio file the intent shares only the text.
        if (session.getAudioFile() != null && session.getAudioFile().exists()) {
            // The file is exposed through the package name plus ".fileprovider" authority, and the
            // receiving app gets read access to the URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", session.getAudioFile());
            intent.setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Offers the paywall to a free user who tried a pro action.
     */
    public void showUpgradePrompt() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.practice_session_upgrade_title)
                .setMessage(R.string.practice_session_upgrade_message)
                .setPositiveButton(R.string.practice_session_upgrade, (dialog, which) -> {
                    // Only an IapBaseActivity can show the paywall; in any other activity the
                    // button just closes the dialog.
                    if (activity instanceof IapBaseActivity) {
                        ((IapBaseActivity) activity).showGoProPaywall("practice_send");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A session still running is stopped and kept; playback stops.
     */
    public void release() {
        // A running session is saved through the normal stop path, which also joins the recording
        // thread.
        if (startTime != 0) {
            stopSession();
        }
        stopPlayback();
        handler.removeCallbacks(tick);
        // Detaches the click handler, so later taps no longer reach this manager.
        button.setOnClickListener(null);
    }
}
