/*
 * Builds and runs the tuner screen over the activity's shared DspParams. onCreateView sets up the
 * pitch reference, the temperament table, the SignalInterpreter and the drawing surface; onResume
 * and onPause start and stop a new microphone feed and switch app_state; onDestroyView frees the
 * surface and the interpreter. Note bar commands can play a note through the native tone
 * generator, whose output a separate thread writes to an AudioTrack. The tonePlaying flag, guarded
 * by the fragment's lock, is shared by playTone and that thread, so no second playback thread
 * starts while one runs.
 */
package com.ralletix.dsp.datuner.fragments;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.views.DaTunaViewSurface;
import com.ralletix.dsp.datuner.views.RightHandBarView;
import com.cyrolin.dsp.dspnative.NativeMethods;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.prefs.AppPreferences;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.EventDispatcher;
import app.tuner.dsp.PitchReference;
import app.tuner.dsp.ReferenceFrequencyListener;
import app.tuner.dsp.TemperamentTable;
import app.tuning.MicrophoneFeed;
import app.tuning.SignalInterpreter;

/**
 * Tuner screen. Over MainActivity's DspParams it creates the reference, the note table, the
 * SignalInterpreter and the microphone feed, hosts the DaTunaViewSurface and releases them with its
 * view. The note bar's pitch-pipe commands play the note through an AudioTrack (pro only); opened
 * for reference listening, it starts ReferenceFrequencyListener.
 */
public class TunerFragment extends Fragment implements EventDispatcher.Receiver {
    /**
     * Argument key; when true, onCreateView also starts reference frequency listening.
     */
    private static final String ARG_FREQUENCY_PLOT = "frequency_plot";

    private DspParams params;
    private SignalInterpreter interpreter;
    private MicrophoneFeed feed;
    private DaTunaViewSurface surface;
    /**
     * Set by playTone when it starts the playback thread and cleared by that thread when pcmGen
     * reports the tone finished; read and written only under this fragment's lock.
     */
    private boolean tonePlaying;

    public static TunerFragment newInstance(boolean frequencyPlot) {
        TunerFragment fragment = new TunerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FREQUENCY_PLOT, frequencyPlot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity; any other activity makes this cast throw.
        params = ((MainActivity) requireActivity()).getPrefs();
        PitchReference.createInstance(params);
        TemperamentTable.setup(params);
        interpreter = new SignalInterpreter(params);
        surface = new DaTunaViewSurface(inflater.getContext(), params);
        ((RightHandBarView) surface.getWidget(3)).setCommandListener(this);
        if (requireArguments().getBoolean(ARG_FREQUENCY_PLOT))
            ReferenceFrequencyListener.getInstance(interpreter).startListening(params);
        return surface;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 4 makes the SignalInterpreter initialise the native side.
        params.find("app_state", 0).setInt(4);
        // A new feed is created on each resume because onPause stops the previous one.
        feed = new MicrophoneFeed(params, interpreter);
        feed.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        feed.stop();
        // 5 marks the paused state; the surface reacts to it by no longer keeping the screen on.
        params.find("app_state", 0).setInt(5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        surface.release();
        interpreter.destroy();
    }

    /**
     * Note bar commands: 2 plays the note at key0, 3 stops it, 12 (not pro) opens the paywall.
     */
    @Override
    public void onEvent(long time, int what, double key0, double key1, double key2) {
        // The low 24 bits carry the command number; the upper bits are ignored.
        int command = what & 0xffffff;
        if (command == 2 && AppPreferences.isPro()) {
            // key0 is a note index, turned into a frequency through the current temperament table.
            playTone(TemperamentTable.getMonitor().getFrequency((int) key0));
        } else if (command == 3) {
            NativeMethods.stopPcmGen();
        } else if (command == 12) {
            ((MainActivity) requireActivity()).showGoProPaywall("pitch_pipe");
        }
    }

    /**
     * The note is moved by octaves into pitch_pipe_cfg 0..1 and played with pitch_pipe_cfg 2
     * harmonics (amplitudes 1, 1/2, 1/3 …) at desired_fs_out. One thread plays until the tone is
     * stopped and faded out.
     */
    private void playTone(double hz) {
        // Example with a range of 200..800 Hz: 110 Hz doubles to 220, and 1000 Hz halves to 500.
        // The hz > 0 test keeps a zero frequency from doubling forever.
        double low = params.peekDouble(new DspParams.ParamKey("pitch_pipe_cfg", 0));
        double high = params.peekDouble(new DspParams.ParamKey("pitch_pipe_cfg", 1));
        while (hz > 0 && hz < low && hz * 2 <= high) hz *= 2;
        while (hz > high && hz / 2 >= low) hz /= 2;
        double[] amplitudes = new double[params.peekInt("pitch_pipe_cfg", 2)];
        for (int i = 0; i < amplitudes.length; i++)
            amplitudes[i] = 1.0 / (i + 1);
        final int fs = params.peekInt("desired_fs_out", 0);
        params.find("fs_out", 0).setDouble(fs);
        NativeMethods.setPcmGenFsOut(fs);
        NativeMethods.setPcmGenNumHarmonics(amplitudes, amplitudes.length);
        // Each tap restarts the generator at the new pitch, but only a tap made while no tone
        // plays starts a thread; later taps return here and the running thread keeps playing at
        // the new pitch.
        synchronized (this) {
            NativeMethods.startPcmGen(hz);
            if (tonePlaying)
                return;
            tonePlaying = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks of fs/50 samples last 20 ms each, e.g. 882 samples at 44100 Hz.
                short[] pcm = new short[fs / 50];
                ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                // The track buffer holds at least two blocks of bytes, or the platform minimum if
                // that is larger.
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, fs, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes.capacity() * 2,
                        AudioTrack.getMinBufferSize(fs, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                        AudioTrack.MODE_STREAM);
                track.play();
                for (boolean more = true; more; ) {
                    synchronized (TunerFragment.this) {
                        // pcmGen fills the block and returns false once the tone has stopped and
                        // faded out; that result also clears tonePlaying under the lock playTone
                        // checks, so a tap that comes afterwards starts a new thread.
                        more = tonePlaying = NativeMethods.pcmGen(pcm, pcm.length, 0);
                    }
                    bytes.clear();
                    // The samples are copied into the byte buffer in little-endian order for
                    // 16-bit PCM.
                    bytes.asShortBuffer().put(pcm);
                    // The block from the last pcmGen call is still written before the loop ends.
                    track.write(bytes.array(), 0, bytes.capacity());
                }
                track.stop();
                track.release();
            }
        }, "PitchPipe").start();
    }
}
