/*
 * Wraps a native tuner library behind static Java methods that call into native code only when a
 * set of state flags allows it. loadLibrary loads the library by name and, if that fails, extracts
 * it from the APK into the app's files directory and loads it from there. The expected order is
 * initialize, then init, then initDbMonitor; each step sets a flag that later calls check under a
 * shared lock. When a required flag is unset, a wrapper returns a default value instead of calling
 * native code. The PCM generator wrappers check only libraryLoaded and do not take the lock.
 */
package com.cyrolin.dsp.dspnative;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.ralletix.dsp.datuner.activities.MainActivity;

import java.io.File;
import java.io.IOException;

import app.tuner.dsp.AppLog;

public class NativeMethods {
    /**
     * Shared monitor that orders flag updates and most native calls across threads; the PCM
     * generator wrappers and the native call in pollProcess run outside it.
     */
    private static final Object lock = new Object();

    /**
     * Set to true by either load path; every wrapper reads it first, without the lock, and returns
     * its default while it is false.
     */
    private static boolean libraryLoaded;
    /**
     * Set at the end of initialize; gates the reference frequency, instrument note and nearest key
     * calls, which therefore work before init.
     */
    private static boolean loaded;
    /**
     * Set by init; most analysis calls require it.
     */
    private static boolean initialized;
    /**
     * Set by initDbMonitor; together with initialized it gates polling, threshold changes and
     * audio input.
     */
    private static boolean dbMonitorStarted;

    private native static void DaTunerNativeLoad();
    private native static boolean DaTunerNativePollPrepare();
    private native static int DaTunerNativePollProcess(int n, double[] db);
    private native static int DaTunerNativeInit(double sampleRate, double referenceFrequency, int decimation, int windowLength, int analysesPerWindow, int averagingMs, double minStrengthPercent, double selectivityCents, double minDetectFreq, int minNoteMs);
    private native static int DaTunerNativeInitDbMonitor(boolean autoSensitivity, double autoOffsetDb, double manualThresholdDb, double hysteresisDb, double unused1, double unused2, double smoothing, double risePerSecDb);
    private native static int DaTunerNativeChangeThreshold(boolean autoSensitivity, double autoOffsetDb, double manualThresholdDb);
    private native static void DaTunerNativeDeserialize(int[] data);
    private native static int DaTunerNativeSerialize(int[] data, int length);
    private native static void DaTunerEnableStrobes(int bands);
    private native static int DaTunerNativeSendAudioFloat(float[] audio, int numSamples);
    private native static void DaTunerUseFftNrTrigger(boolean enabled);
    private native static boolean DaTunerChangeRefFreq(double refFreq);
    private native static void DaTunerChangeOversampling(int oversampling);
    private native static boolean DaTunerAddInstrumentNotes(double[] setsA, int length, int numSets);
    private native static boolean DaTunerCommitInstrumentNotes();
    private native static int DaTunerGetNearestNoteKey(double frequency);
    private native static boolean DaTunerChangeMaxLatency(int maxLatencyMs);
    private native static boolean DaTunerPcmGen(short[] pcm, int numSamples, int type);
    private native static void DaTunerPcmGenInitFsOut(double fs);
    private native static void DaTunerPcmGenInitNumHarmonics(double[] relativeAmplitudes, int length);
    private native static void DaTunerPcmGenStart(double frequency);
    private native static void DaTunerPcmGenStop();
    private native static boolean DaTunerConfigureIirLock(double lockOnBandwidth, int order, double lock2SampleFreqRatio);

    public static boolean loadLibrary(Context context) {
        try {
            // Clears all three state flags, so after a reload init and initDbMonitor must run
            // again before audio is accepted.
            initialized = dbMonitorStarted = loaded = false;
            System.loadLibrary("native_methods");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            // The toast is posted through MainActivity's UI thread, so a MainActivity instance
            // must exist when loading fails.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLog.toastLong("Warning!", "Something is wrong with your upgrade!... Trying a workaround!");
                }
            });
            // Fall back to extracting the library from the APK and loading it from the files directory
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String nativeLibraryPath = context.getFilesDir().toString();
            try {
                // Any copy left by an earlier attempt is deleted before the library is extracted
                // again.
                String libFilePath = nativeLibraryPath + File.separator + "libnative_methods.so";
                new File(libFilePath).delete();
                // The entry path follows the APK layout lib/<abi>/ and uses the device's primary
                // ABI from Build.CPU_ABI.
                UnzipUtil.extractFile(applicationInfo.sourceDir, "lib/" + Build.CPU_ABI + "/libnative_methods.so", nativeLibraryPath);
                // System.load takes an absolute file path, unlike System.loadLibrary, which takes
                // the bare library name.
                System.load(libFilePath);
                libraryLoaded = true;
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppLog.toastLong("OK!", "The workaround worked!");
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                });
            } catch (IOException | UnsatisfiedLinkError ignore) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.toastLong("Error!", "Nope, that didn't work!! Please uninstall and reinstall DaTuner!");
                    }
                });
                // Returns false here; libraryLoaded keeps whatever value it had before.
                return false;
            }
        }

        // Reached only after one of the two load paths succeeds, so this returns true.
        return libraryLoaded;
    }

    public static boolean initialize(Context context) {
        synchronized (lock) {
            // Resets the flags under the lock, so a concurrent wrapper cannot see a half-reset
            // state.
            initialized = dbMonitorStarted = loaded = false;
            boolean libraryInterfaceValid = loadLibrary(context);
            if (libraryInterfaceValid)
                DaTunerNativeLoad();
            // loaded becomes true even when loading failed; every gated wrapper still checks
            // libraryLoaded first, so no native call follows.
            loaded = true;
            return libraryInterfaceValid;
        }
    }

    /**
     * Returns true only when the library is loaded, init and initDbMonitor have both run, and the
     * native prepare step reports true.
     */
    public static boolean pollPrepare() {
        if (!libraryLoaded)
            return false;

        synchronized (lock) {
            if (!initialized || !dbMonitorStarted)
                return false;
            return DaTunerNativePollPrepare();
        }
    }

    public static int pollProcess(int n, double[] db) {
        if (!libraryLoaded)
            return 0;

        // pollPrepare takes and releases the lock, so the native process call itself runs outside
        // the lock.
        return pollPrepare() ? DaTunerNativePollProcess(n, db) : 0;
    }

    public static int init(double sampleRate, double referenceFrequency, int decimation, int windowLength, int analysesPerWindow, int averagingMs, double minStrengthPercent, double selectivityCents, double minDetectFreq, int minNoteMs) {
        if (!libraryLoaded)
            return -1;

        synchronized (lock) {
            // The native side returns the window length it actually uses, which may differ from
            // the requested windowLength; that value is passed back to the caller.
            int usedWindowLength = DaTunerNativeInit(sampleRate, referenceFrequency, decimation, windowLength, analysesPerWindow, averagingMs, minStrengthPercent, selectivityCents, minDetectFreq, minNoteMs);
            initialized = true;
            return usedWindowLength;
        }
    }

    public static int initDbMonitor(boolean autoSensitivity, double autoOffsetDb, double manualThresholdDb, double hysteresisDb, double unused1, double unused2, double smoothing, double risePerSecDb) {
        if (!libraryLoaded)
            return 0;

        synchronized (lock) {
            // The check reports an uninitialized library, but execution continues.
            // dbMonitorStarted is set even when the native call is skipped, and the method then
            // returns 0.
            AppLog.checkWithMessage(initialized, "DTNativeInitDbMonitor() on an uninitialized native library!");
            int length = initialized ? DaTunerNativeInitDbMonitor(autoSensitivity, autoOffsetDb, manualThresholdDb, hysteresisDb, unused1, unused2, smoothing, risePerSecDb) : 0;
            dbMonitorStarted = true;
            return length;
        }
    }

    public static int changeThreshold(boolean autoSensitivity, double autoOffsetDb, double manualThresholdDb) {
        if (!libraryLoaded)
            return -1;

        synchronized (lock) {
            AppLog.checkWithMessage(initialized && dbMonitorStarted, "DTNativeChangeThreshold() on an uninitialized native library!");
            // A missing library yields -1, while an unready state yields 0, so callers can tell
            // the two cases apart.
            return initialized && dbMonitorStarted ? DaTunerNativeChangeThreshold(autoSensitivity, autoOffsetDb, manualThresholdDb) : 0;
        }
    }

    public static void deserialize(int[] data) {
        if (!libraryLoaded)
            return;

        synchronized (lock) {
            if (initialized)
                DaTunerNativeDeserialize(data);
        }
    }

    public static int serialize(int[] data, int n) {
        if (!libraryLoaded)
            return -1;

        synchronized (lock) {
            // As in changeThreshold, -1 means no library and 0 means init has not run.
            return initialized ? DaTunerNativeSerialize(data, n) : 0;
        }
    }

    public static void enableStrobes(int bands) {
        if (!libraryLoaded)
            return;

        synchronized (lock) {
            AppLog.checkWithMessage(initialized, "DTNativeEnableStrobes() on an uninitialized native library!");
            if (initialized)
                DaTunerEnableStrobes(bands);
        }
    }

    public static int sendAudioFloat(float[] audio, int n) {
        // Without a library this reports all n samples as handled. Before init and initDbMonitor
        // it reports 0.
        if (!libraryLoaded)
            return n;

        synchronized (lock) {
            return initialized && dbMonitorStarted ? DaTunerNativeSendAudioFloat(audio, n) : 0;
        }
    }

    public static void useFftTrigger(boolean enabled) {
        if (!libraryLoaded)
            return;

        synchronized (lock) {
            AppLog.checkWithMessage(initialized, "DTNativeUseFixedPointDecimation() on an uninitialized native library!");
            // This native call runs whether or not initialized is set; only the preceding check
            // reports the state.
            DaTunerUseFftNrTrigger(enabled);
        }
    }

    public static boolean changeRefFreq(double refFreq) {
        if (!libraryLoaded)
            return false;

        synchronized (lock) {
            AppLog.checkWithMessage(loaded, "DTChangeRefFreq() on an uninitialized native library!");
            // Gated by loaded rather than initialized, so a new reference frequency can be set
            // before init.
            return loaded ? DaTunerChangeRefFreq(refFreq) : false;
        }
    }

    public static void changeOversampling(int oversampling) {
        if (!libraryLoaded)
            return;

        synchronized (lock) {
            AppLog.checkWithMessage(initialized, "DTNativeChangeOversampling() on an uninitialized native library!");
            if (initialized)
                DaTunerChangeOversampling(oversampling);
        }
    }

    public static void addInstrumentNotes(DaTunerInstrumentTemperamentNoteNode[] nodes) {
        if (!libraryLoaded)
            return;

        synchronized (lock) {
            AppLog.checkWithMessage(loaded, "DaTunerNativeAddNoteNodes() on an uninitialized native library!");
            if (loaded) {
                // one slot per declared field of a node, flattened into a single array
                int length = DaTunerInstrumentTemperamentNoteNode.class.getDeclaredFields().length;
                int numSets = nodes.length;
                double[] array = new double[length * numSets];

                for (int iSet = 0; iSet < numSets; iSet++) {
                    int iOffset = iSet * length;
                    DaTunerInstrumentTemperamentNoteNode node = nodes[iSet];
                    int j = 0;
                    // The write order frequency, numerator, denominator, lowKey, highKey defines
                    // the layout the native side reads; the int fields are widened to double.
                    array[iOffset + j++] = node.frequency;
                    array[iOffset + j++] = node.numerator;
                    array[iOffset + j++] = node.denominator;
                    array[iOffset + j++] = node.lowKey;
                    array[iOffset + j++] = node.highKey;
                }

                // The notes are passed along with the per-node stride and count;
                // commitInstrumentNotes is a separate call.
                DaTunerAddInstrumentNotes(array, length, numSets);
            }
        }
    }

    public static boolean commitInstrumentNotes() {
        if (!libraryLoaded)
            return false;

        synchronized (lock) {
            AppLog.checkWithMessage(loaded, "DTCommitInstrumentNotes() on an uninitialized native library!");
            return loaded ? DaTunerCommitInstrumentNotes() : false;
        }
    }

    public static int getNearestNoteKey(double frequency) {
        if (!libraryLoaded)
            return -1;

        synchronized (lock) {
            AppLog.checkWithMessage(loaded, "DTGetNearestNoteKey() on an uninitialized native library!");
            // Returns -1 without a library but 0 before initialize, so 0 cannot be told apart from
            // a real key 0.
            return loaded ? DaTunerGetNearestNoteKey(frequency) : 0;
        }
    }

    public static boolean changeMaxLatency(int maxLatencyMs) {
        if (!libraryLoaded)
            return false;

        synchronized (lock) {
            // Returns false both when the library is absent and when init has not run.
            return initialized ? DaTunerChangeMaxLatency(maxLatencyMs) : false;
        }
    }

    public static boolean pcmGen(short[] pcm, int numSamples, int type) {
        if (!libraryLoaded)
            return false;

        // The generator wrappers take no lock and check no state beyond libraryLoaded, so they can
        // run concurrently with analysis calls.
        return DaTunerPcmGen(pcm, numSamples, type);
    }

    public static void setPcmGenFsOut(double fsOut) {
        if (!libraryLoaded)
            return;

        // Sets the generator's output sample rate.
        DaTunerPcmGenInitFsOut(fsOut);
    }

    public static void setPcmGenNumHarmonics(double[] relativeAmplitudes, int numHarmonics) {
        if (!libraryLoaded)
            return;

        // Passes the relative amplitude array along with how many of its entries to use.
        DaTunerPcmGenInitNumHarmonics(relativeAmplitudes, numHarmonics);
    }

    public static void startPcmGen(double startFrequency) {
        if (!libraryLoaded)
            return;

        DaTunerPcmGenStart(startFrequency);
    }

    public static void stopPcmGen() {
        if (!libraryLoaded)
            return;

        DaTunerPcmGenStop();
    }

    public static boolean configureIirLock(double lockOnBandwidth, int order, double lockFrequencyRatio) {
        if (!libraryLoaded)
            return false;

        synchronized (lock) {
            AppLog.checkWithMessage(initialized, "DTConfigureIirLock() on an uninitialized native library!");
            // Requires init to have run; before that, the method returns false after the check
            // reports the state.
            return initialized ? DaTunerConfigureIirLock(lockOnBandwidth, order, lockFrequencyRatio) : false;
        }
    }

    /**
     * Plain data holder whose declared field count sets the stride of the array built in
     * addInstrumentNotes.
     */
    public static class DaTunerInstrumentTemperamentNoteNode {
        public double frequency;
        public int numerator;
        public int denominator;
        public int lowKey;
        public int highKey;
    }
}
