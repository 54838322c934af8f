/*
 * Static default tables for the app's settings, split by value type into ints, strings, int arrays
 * and doubles, plus a few loose defaults and a helper that builds a list of sample rates for a
 * mode id. Each entry names a setting and an index within it. One name can spread its indices over
 * several tables, yet no name and index pair appears twice: temperament 0 is an int while
 * temperament 1 to 4 are strings, and app_config 1 is the only app_config double.
 */
package app.tuning;

import android.graphics.Color;

import app.tuner.dsp.DspParams.DoubleParamInit;
import app.tuner.dsp.DspParams.IntArrayParamInit;
import app.tuner.dsp.DspParams.IntParamInit;
import app.tuner.dsp.DspParams.StringParamInit;

public final class TuningTables {
    public static final int[] modeIds = new int[]{0, 1, 6};

    /**
     * In every int entry the third number lies between the fourth and the fifth, as 44100 does
     * between 8000 and 48000. The three colour entries span the whole int range, so every packed
     * ARGB colour is accepted.
     */
    static public final IntParamInit[] paramSpecs = new IntParamInit[]{
            new IntParamInit("aaa_db_ver", 0, 14, 0, 1000),
            new IntParamInit("desired_fs_in", 0, 44100, 8000, 48000),
            new IntParamInit("desired_fs_in", 1, 2, 0, 2),
            new IntParamInit("desired_fs_out", 0, 44100, 8000, 48000),
            new IntParamInit("audio_enabled_in", 0, 0, 0, 1),
            new IntParamInit("audio_enabled_out", 0, 0, 0, 1),
            new IntParamInit("freq_anal_config", 4, 0, 0, 1),
            new IntParamInit("freq_anal_config", 5, 4, 1, 16),
            new IntParamInit("app_config", 0, 0, 0, 12),
            new IntParamInit("app_config", 2, 4, -20, 20),
            new IntParamInit("app_config", 16, Color.argb(255, 0, 255, 50), Integer.MIN_VALUE, Integer.MAX_VALUE),
            new IntParamInit("app_config", 3, Color.argb(255, 255, 140, 30), Integer.MIN_VALUE, Integer.MAX_VALUE),
            new IntParamInit("app_config", 4, Color.argb(255, 255, 232, 18), Integer.MIN_VALUE, Integer.MAX_VALUE),
            new IntParamInit("app_config", 19, 0, 0, 1),
            new IntParamInit("app_config", 5, 1, 0, 1),
            new IntParamInit("app_config", 6, 3, 0, 5),
            new IntParamInit("app_config", 17, 1, 0, 1),
            new IntParamInit("app_config", 18, 1, 0, 1),

            new IntParamInit("app_config", 7, 0, 0, 1),
            new IntParamInit("app_config", 8, 0, 0, 1),
            new IntParamInit("app_config", 9, 1, 0, 1),
            new IntParamInit("app_config", 12, 1, 0, 1),
            new IntParamInit("app_config", 10, 1, 0, 1),
            new IntParamInit("app_config", 11, 1, 0, 1),
            new IntParamInit("app_config", 14, 60, 5, 60),
            new IntParamInit("m_l_sine", 0, 0, 0, 1),
            new IntParamInit("sens_settings", 3, 1, 0, 1),
            new IntParamInit("sens_settings", 7, 1, 0, 1),
            new IntParamInit("pitch_pipe_cfg", 2, 2, 1, 4),
            new IntParamInit("temperament", 0, 0, 0, 1000),
            new IntParamInit("ref_freq", 1, 0, -11, 11),
            new IntParamInit("note_res_ms", 4, 25, 0, 100),
            new IntParamInit("note_res_ms", 5, 50, 0, 600),
            new IntParamInit("note_res_ms", 2, 50, 10, 200),
            new IntParamInit("notif", 0, 0, 0, 10000),
            new IntParamInit("permissions", 0, 0, 0, 1),
            new IntParamInit("permissions", 1, 0, 0, 1),
            new IntParamInit("permissions", 2, 0, 0, 1),
            new IntParamInit("permissions", 3, 0, 0, 1),
            new IntParamInit("permissions", 4, 0, 0, 1),
            new IntParamInit("permissions", 5, 0, 0, 1),
    };

    static public final StringParamInit[] enumSpecs = new StringParamInit[]{
            new StringParamInit("temperament", 1, ""),
            new StringParamInit("temperament", 2, ""),
            new StringParamInit("temperament", 3, ""),
            new StringParamInit("temperament", 4, ""),

            new StringParamInit("instrument", 0, ""),
    };

    /**
     * A single zero-filled buffer of 2048 ints.
     */
    static public final IntArrayParamInit[] bufferSpecs = new IntArrayParamInit[]{
            new IntArrayParamInit("serialization", 0, new int[2048]),
    };

    /**
     * These three are read once, when floatSpecs is built; changing them later leaves the existing
     * entries as they were, since the values are passed as primitives.
     */
    static public float sensDefault = 100;
    static public float sensMin = 3;
    static public float sensMax = 100;

    static public final DoubleParamInit[] floatSpecs = new DoubleParamInit[]{
            new DoubleParamInit("fs_in", 0, 0, 8000, 96000),
            new DoubleParamInit("fs_out", 0, 0, 8000, 96000),
            new DoubleParamInit("ref_freq", 0, 440, 220, 880),
            new DoubleParamInit("sens_settings", 0, sensDefault, sensMin, sensMax),
            new DoubleParamInit("sens_settings", 4, 16, sensMin, sensMax),

            new DoubleParamInit("sens_settings", 1, sensDefault, sensMin, sensMax),
            new DoubleParamInit("sens_settings", 2, sensDefault, sensMin, sensMax),

            new DoubleParamInit("sens_settings", 6, 1.0, 0, 24),
            new DoubleParamInit("app_config", 1, 2.5, 0.5, 25.0),
            new DoubleParamInit("note_res_ms", 0, 650, 250, 5000),
            new DoubleParamInit("pitch_pipe_cfg", 0, 70, 20, 3000),
            new DoubleParamInit("pitch_pipe_cfg", 1, 4000, 220, 4000),
            new DoubleParamInit("lastrun", 0, 0, 0, 1000),
            new DoubleParamInit("freq_anal_config", 0, 41, 20, 150),

    };
    static public float defaultBpm = 60;
    static public float maxBpm = 60;
    /**
     * withSampleRates copies these front to back, so their order is kept in its result.
     */
    static public double[] sampleRates = new double[]{44100, 48000, 8000, 11025, 16000};

    // mode id, followed by the sample rates and a terminating 0
    static public int[] withSampleRates(int modeId) {
        // Two extra slots hold the mode id in front and the closing 0. Because ++i runs before the
        // right side is read, ids[k] gets sampleRates[k-1]: for mode 6 the result is {6, 44100,
        // 48000, 8000, 11025, 16000, 0}, each rate cast to int.
        int[] ids = new int[sampleRates.length + 2];
        int i;
        ids[i = 0] = modeId;
        while ((i < sampleRates.length)) {
            ids[++i] = (int) sampleRates[i - 1];
        }
        ids[++i] = 0;
        return ids;
    }

}
