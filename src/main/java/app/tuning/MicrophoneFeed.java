/*
 * Owns at most one AudioRecord and one daemon reader thread at a time. start and stop are
 * synchronized, and the volatile thread field is the stop signal: the loop runs only while the
 * field still names the current thread. A failed start leaves nothing open and returns false.
 * Recovery from a wrong rate is a stop, a rewrite of desired_fs_in, and a fresh start.
 */
package app.tuning;

import android.media.AudioFormat;
import android.media.AudioRecord;

import app.tuner.dsp.DspParams;
import app.tuner.dsp.SampleRateWatchdog;
import app.tuner.dsp.ShortBufferReader;

/**
 * Reads the microphone on its own thread and hands the samples, scaled to +-1.0, to the
 * SignalInterpreter. The rate is desired_fs_in 0 (else the first of TuningTables.sampleRates that
 * opens), the source is TuningTables.modeIds[desired_fs_in 1]; the rate in use is written to
 * fs_in 0. When the watchdog finds the rate wrong, the next rate of the table is tried.
 */
public class MicrophoneFeed {
    private final DspParams params;
    private final SignalInterpreter interpreter;
    private AudioRecord record;
    private volatile Thread thread;

    public MicrophoneFeed(DspParams params, SignalInterpreter interpreter) {
        this.params = params;
        this.interpreter = interpreter;
    }

    public synchronized boolean start() {
        // Already running: a second start does nothing and reports success.
        if (thread != null)
            return true;
        int mode = params.peekInt("desired_fs_in", 1);
        // Clamps the mode into the table, so with four entries 7 becomes 3 and -1 becomes 0.
        int source = TuningTables.modeIds[Math.max(0, Math.min(TuningTables.modeIds.length - 1, mode))];
        int rate = params.peekInt("desired_fs_in", 0);
        record = open(source, rate);
        // Tries each table rate in order after the desired one fails. rate ends as the one that
        // opened, so that value reaches fs_in and the watchdog.
        for (int i = 0; record == null && i < TuningTables.sampleRates.length; i++)
            record = open(source, rate = (int) TuningTables.sampleRates[i]);
        if (record == null)
            return false;

        params.find("fs_in", 0).setDouble(rate);
        final int fs = rate;
        final SampleRateWatchdog watchdog = new SampleRateWatchdog(fs);
        watchdog.setOnFailure(new Runnable() {
            @Override
            public void run() {
                stop();
                params.find("desired_fs_in", 0).setInt(nextRate(fs));
                start();
            }
        });
        final AudioRecord rec = record;
        rec.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks of fs/50 samples are 20 ms each, for example 882 samples at 44100 Hz.
                read(rec::read, fs / 50, watchdog);
            }
        }, "MicrophoneFeed");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public synchronized void stop() {
        Thread t = thread;
        // Clearing the field first makes the reader loop exit at its next check. join then waits
        // at most 1 s before the record is released.
        thread = null;
        if (record == null)
            return;
        try {
            record.stop();
            if (t != null)
                t.join(1000);
        } catch (IllegalStateException | InterruptedException ignored) {
        }
        record.release();
        record = null;
    }

    private void read(ShortBufferReader reader, int blockSize, SampleRateWatchdog watchdog) {
        short[] pcm = new short[blockSize];
        float[] samples = new float[blockSize];
        while (thread == Thread.currentThread()) {
            int n = reader.readSamples(pcm, 0, blockSize);
            // A negative count is an AudioRecord error code and ends the loop. A zero count is
            // passed to the watchdog but not to the interpreter.
            if (n < 0)
                break;
            watchdog.onSamples(n);
            for (int i = 0; i < n; i++)
                samples[i] = pcm[i] / 32768f;
            if (n > 0)
                interpreter.feedSamples(samples, n);
        }
    }

    private static AudioRecord open(int source, int rate) {
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error for an unsupported rate, so a bad rate or a
        // non-positive size yields null.
        if (rate <= 0 || minSize <= 0)
            return null;
        try {
            AudioRecord rec = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, rate / 5 * 2));
            if (rec.getState() == AudioRecord.STATE_INITIALIZED)
                return rec;
            // A record that did not initialise is released at once, so nothing stays held while
            // the next rate is tried.
            rec.release();
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
        return null;
    }

    /**
     * Returns the table entry after rate, wrapping to the first. For a table {8000, 22050, 44100},
     * 44100 gives 8000, and a rate not in the table also gives the first entry.
     */
    private static int nextRate(int rate) {
        double[] rates = TuningTables.sampleRates;
        for (int i = 0; i < rates.length; i++)
            if ((int) rates[i] == rate)
                return (int) rates[(i + 1) % rates.length];
        return (int) rates[0];
    }
}
