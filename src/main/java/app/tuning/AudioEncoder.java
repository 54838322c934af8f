/*
 * Encodes raw audio frames to AAC with MediaCodec and writes them to an MPEG-4 file through
 * MediaMuxer, with a worker thread that the constructor starts. Callers queue input through
 * encodeFrame on their own thread, and each frame adds to a pending count under lock. The worker
 * wakes on that count, pulls encoded output and writes it once the codec reports its output
 * format. startEncoding must run before any frame is accepted; stopEncoding makes the worker
 * drain, send end-of-stream, drain until the codec returns it, and then release the codec and
 * muxer.
 */
package app.tuning;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEncoder implements Runnable {

    private final MediaMuxer muxer;
    /**
     * Gates both input and output: queueInput and drainOutput do nothing while this is false, and
     * the worker clears it when the end-of-stream buffer comes out or the resources are released.
     */
    protected volatile boolean running = false;
    private MediaCodec.BufferInfo bufferInfo;

    protected MediaCodec codec;
    /**
     * Guards stopRequested and pendingCount, and is the monitor the worker sleeps on; the
     * constructor also uses it for its start-up handshake with the worker.
     */
    protected final Object lock = new Object();
    /**
     * Keeps caller input in encodeFrame apart from the worker's end-of-stream and release steps.
     */
    private final Object codecLock = new Object();

    protected boolean muxerStarted;

    protected int trackIndex;
    protected boolean inputEnded;
    /**
     * Timestamp of the last sample written, which keeps presentation times from going backwards.
     */
    private long lastPtsUs = 0;
    protected volatile boolean stopRequested;
    /**
     * Frames queued but not yet followed by a drain pass; the worker takes one per loop turn.
     */
    private int pendingCount;
    /**
     * While true, encoded samples are still drained and released but not written to the file.
     */
    protected volatile boolean paused;

    public AudioEncoder(String outputPath, int audioSampleRate, int audioBitRate, int audioChannelCount) throws IOException {

        this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Because this thread holds lock while starting the worker, the worker's notify in run
        // cannot fire until this thread is inside wait, so the constructor returns only after the
        // worker has reset its state.
        synchronized (lock) {
            bufferInfo = new MediaCodec.BufferInfo();
            new Thread(this, getClass().getSimpleName()).start();
            try {
                lock.wait();
            } catch (InterruptedException ie) {
                /* not expected */
            }
        }
        // The worker only touches the codec after a pending frame or a stop request, and neither
        // can happen before the constructor returns.
        // If that fails, the worker is stopped, and its release frees the muxer.
        try {
            configureCodec(audioSampleRate, audioBitRate, audioChannelCount);
        } catch (IOException | RuntimeException e) {
            synchronized (lock) {
                stopRequested = true;
                lock.notifyAll();
            }
            throw e;
        }
    }

    public void startEncoding() {
        synchronized (lock) {
            running = true;
            stopRequested = false;
            lock.notifyAll();
        }
    }

    /**
     * Does nothing before startEncoding or when a stop is already pending; the worker finishes the
     * file on its own thread, so this returns before release.
     */
    public void stopEncoding() {
        synchronized (lock) {
            if (!running || stopRequested) {
                return;
            }
            stopRequested = true;
            lock.notifyAll();
        }

    }

    private void drainOutput() {
        if (codec == null) return;

        int attempts = 0;
        // Each poll waits up to 10 ms, so before input ends the loop gives up after six empty
        // polls in a row, about 60 ms; every written sample resets the count.
        while (running) {
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // once input has ended, keep waiting for the end-of-stream buffer
                if (!inputEnded && ++attempts > 5) break;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = codec.getOutputFormat();
                // now that we have the Magic Goodies, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxerStarted = true;
                muxer.start();
            } else if (outputBufferIndex < 0) {
                // other status codes are ignored
            } else {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                if (outputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                }

                // Codec-specific data is not a sample: a size of 0 skips the write, while the
                // buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("drain:muxer hasn't started");
                    }

                    // The codec's timestamp is replaced with clock time that is never earlier than
                    // the previous sample's.
                    bufferInfo.presentationTimeUs = getPresentationTimeUs();
                    if (!paused) {
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }

                    lastPtsUs = bufferInfo.presentationTimeUs;
                    attempts = 0;
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                    break;                      // out of while
                }
            }
        }
    }

    /**
     * Polls every 10 ms until an input buffer frees up or running turns false. The bytes left in
     * audioBuffer are copied in, and the queued size is sizeInBytes from offset 0; a size of zero
     * or less queues an empty buffer flagged end-of-stream instead.
     */
    private void queueInput(ByteBuffer audioBuffer, int sizeInBytes, long presentationTimeUs) {
        if (!running) return;

        ByteBuffer[] inputBuffers = codec.getInputBuffers();


        while (running) {
            int inputIdx = codec.dequeueInputBuffer(10000L);
            if (inputIdx >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIdx];
                ((Buffer) inputBuffer).clear();

                if (audioBuffer != null) {
                    inputBuffer.put(audioBuffer);
                }

                if (sizeInBytes <= 0) {
                    // Send EOS
                    inputEnded = true;
                    codec.queueInputBuffer(inputIdx, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                } else {
                    codec.queueInputBuffer(inputIdx, 0, sizeInBytes, presentationTimeUs, 0);
                }
                break;
            }
            // else input full; retry
        }
    }

    /**
     * Wakes the worker for one more drain pass; it counts nothing and returns false when encoding
     * has not started or a stop is pending.
     */
    private boolean markPending() {
        synchronized (lock) {
            if (!running || stopRequested) return false;
            pendingCount++;
            lock.notifyAll();
            return true;
        }
    }

    private void configureCodec(int audioSampleRate, int audioBitRate, int audioChannelCount) throws IOException {
        trackIndex = -1;
        inputEnded = false;
        muxerStarted = false;
        // Any count other than 2 gets the mono mask, while the format still carries the given
        // count.
        int channelMask = (audioChannelCount==2) ? AudioFormat.CHANNEL_IN_STEREO
                : AudioFormat.CHANNEL_IN_MONO;

        MediaFormat format = MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, audioSampleRate, audioChannelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
        codec = MediaCodec.createEncoderByType(android.media.MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * The codec is set to null only when stop and release both succeed. The muxer is stopped only
     * if it was started, because a track was added, and is released either way.
     */
    private void releaseResources() {
        // Cleared first, so an encodeFrame that gets codecLock after this returns from queueInput
        // without touching the codec.
        running = false;
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                Log.e("AudioRecordKeeper", "failed releasing MediaCodec", e);
            }
        }
        if (muxerStarted) {
            try {
                muxer.stop();
            } catch (Exception e) {
                Log.e("AudioRecordKeeper", "failed stopping muxer", e);
            }
        }
        try {
            muxer.release();
        } catch (Exception e) {
            Log.e("AudioRecordKeeper", "failed releasing muxer", e);
        }
        bufferInfo = null;
    }

    private void sendEndOfStream() {
        long pts = getPresentationTimeUs();
        queueInput(null, 0, pts);
    }

    /**
     * Returns System.nanoTime in microseconds, raised to lastPtsUs when the clock reads lower: a
     * reading of 5000 after a last sample at 5200 yields 5200.
     */
    protected long getPresentationTimeUs() {
        long pts = System.nanoTime() / 1000L;
        if (pts < lastPtsUs) {
            pts += (lastPtsUs - pts);
        }
        return pts;
    }

    /**
     * The timestamp is taken before waiting on codecLock, so it marks when the frame arrived. Once
     * a size of zero or less has ended the input, later frames are dropped.
     */
    public void encodeFrame(ByteBuffer audioBuffer, int sizeInBytes) {
        long pts = getPresentationTimeUs();
        synchronized (codecLock) {
            if (!inputEnded) {
                queueInput(audioBuffer, sizeInBytes, pts);
            }
        }
        markPending();
    }

    @Override
    public void run() {

        synchronized (lock) {
            stopRequested = false;
            pendingCount = 0;
            lock.notify();
        }

        for (; ; ) {
            boolean stopping;
            boolean doDrain = false;
            synchronized (lock) {
                // Each turn reads the stop flag and takes at most one pending frame under lock,
                // then works on the codec outside the lock so callers are not blocked.
                stopping = stopRequested;
                if (pendingCount > 0) {
                    doDrain = true;
                    pendingCount -= 1;
                }
            }

            // The first drain empties output already made. End-of-stream is sent under codecLock
            // so no caller frame lands after it, and the second drain, with inputEnded now set,
            // waits until the codec returns end-of-stream.
            if (stopping) {
                drainOutput();
                synchronized (codecLock) {
                    sendEndOfStream();
                }
                drainOutput();
                synchronized (codecLock) {
                    releaseResources();
                }
                break;
            }

            if (doDrain) {
                drainOutput();
            } else {
                synchronized (lock) {
                    try {
                        // Checked again under lock, so a frame or stop that arrived after the
                        // first check is not slept through.
                        if (!stopRequested && pendingCount == 0) {
                            lock.wait();
                        }
                    } catch (InterruptedException ie) {
                        // An interrupt leaves the loop without the release steps above.
                        break; // out of while
                    }
                }
            }
        }
        // After this, stopEncoding and markPending do nothing.
        synchronized (lock) {
            stopRequested = true;
            running = false;
        }
    }

}
