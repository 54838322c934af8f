package com.cyrolin.dsp.dspnative;

import app.tuner.dsp.AppLog;

/**
 * Runs the native analysis on its own thread. Samples pushed by the audio input are queued, handed
 * to NativeMethods.sendAudioFloat, and every hop the native side completes is polled with
 * pollProcess and reported. Each pause mask bit (1, 2, 4, 8 are used) holds back feeding and
 * polling until it is resumed; onPollStart and onPollEnd still run, so a pending reinit can happen.
 */
public class PollingThread {
    public interface ResultsReporter {
        long getTimeMs();
        void onAudioStart();
        void onAudioEnd();
        void onPollStart();
        void onPollEnd();
        void onResults(double[] results);
    }

    private final ResultsReporter reporter;
    private final Object lock = new Object();
    private final double[] results = new double[64];
    private float[] queue = new float[24000];
    private float[] chunk = new float[0];
    private int queued;
    private int hopSamples = 1;
    private volatile int pauseMask;
    private volatile Thread thread;

    public PollingThread(ResultsReporter reporter) {
        this.reporter = reporter;
    }

    public void pause(int mask) {
        synchronized (lock) {
            pauseMask |= mask;
        }
    }

    public void resume(int mask) {
        synchronized (lock) {
            pauseMask &= ~mask;
            lock.notifyAll();
        }
    }

    /**
     * Sizes the queue to half a second of input and wakes the loop once a native hop of input is
     * queued.
     */
    public void configure(int fs, int fftScale, int block, int oversampling) {
        synchronized (lock) {
            hopSamples = Math.max(1, block * fftScale / Math.max(1, oversampling));
            int capacity = Math.max(fs / 2, 4 * hopSamples);
            if (capacity != queue.length) {
                queue = new float[capacity];
                queued = 0;
            }
        }
    }

    /**
     * Drops the queued input, which belongs to the old configuration, and starts the loop if it is
     * not running.
     */
    public void restart() {
        synchronized (lock) {
            queued = 0;
            startLocked();
        }
    }

    public void shutdown() {
        Thread t;
        synchronized (lock) {
            t = thread;
            thread = null;
            queued = 0;
            lock.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Copies the samples into the queue. While polling runs, a full queue makes the caller wait
     * briefly for room; otherwise the oldest samples give way.
     */
    public void pushSamples(float[] pcm, int n) {
        synchronized (lock) {
            startLocked();
            if (queued + n > queue.length && pauseMask == 0) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            n = Math.min(n, queue.length);
            int drop = queued + n - queue.length;
            if (drop > 0) {
                System.arraycopy(queue, drop, queue, 0, queued - drop);
                queued -= drop;
            }
            System.arraycopy(pcm, 0, queue, queued, n);
            queued += n;
            if (queued >= hopSamples)
                lock.notifyAll();
        }
    }

    private void startLocked() {
        if (thread != null)
            return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(Thread.currentThread());
            }
        }, "PollingThread");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop(Thread self) {
        while (true) {
            int n = 0;
            synchronized (lock) {
                if (thread != self)
                    return;
                if (queued < hopSamples || pauseMask != 0) {
                    try {
                        lock.wait(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (thread != self)
                    return;
                if (pauseMask == 0 && queued > 0) {
                    if (chunk.length < queued)
                        chunk = new float[queue.length];
                    System.arraycopy(queue, 0, chunk, 0, queued);
                    n = queued;
                    queued = 0;
                    lock.notifyAll();
                }
            }

            try {
                if (n > 0) {
                    reporter.onAudioStart();
                    NativeMethods.sendAudioFloat(chunk, n);
                    reporter.onAudioEnd();
                }

                reporter.onPollStart();
                while (pauseMask == 0 && thread == self && NativeMethods.pollProcess(results.length, results) > 0)
                    reporter.onResults(results);
                reporter.onPollEnd();
            } catch (RuntimeException e) {
                AppLog.warningWithException("PollingThread", "Exception in the poll loop", e);
            }
        }
    }
}
