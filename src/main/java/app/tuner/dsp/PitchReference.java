/*
 * Holds global tuning state in static fields: the reference frequency, the transposition, and an
 * octave-label offset. The constructor subscribes to three DspParams entries and applies their
 * current values. onSettingChanged applies later changes. Whenever the effective reference
 * changes, calibrationRatio is recomputed and the native layer is notified. freqToNoteIndex and
 * octaveOf read these statics, so their results follow the latest settings.
 */
package app.tuner.dsp;

import com.cyrolin.dsp.dspnative.NativeMethods;

public class PitchReference implements DspParams.ParamListener {
	public static final double LOG2_RECIPROCAL = 1.0 / Math.log(2.0);

	public static double referenceFrequency = 440;
	public static double calibrationRatio = 1/1.0;
	/**
	 * Equals the effective reference divided by 440.
	 */
	public static double inverseRatio = 1/calibrationRatio;
	public static int temperamentOffset = 0;
	public static int transposition = 0;
	public static double transposeRatio = 1.0;
	public static int octaveStart = PitchReading.Note.C.ordinal();
	public static final double LOG_FACTOR = (Math.log(5) + Math.log(2))*Math.log(2);

	private static PitchReference instance = null;

	public static PitchReference createInstance(DspParams params) {
		instance = new PitchReference(params);
		return instance;
	}

	private PitchReference(DspParams params) {
		DspParams.Param param = params.subscribe(new DspParams.ParamKey("ref_freq", 0), this);
		AppLog.check(param != null);
		if(param!=null) {
			setBaseFrequency(param.value.getDoubleValue());
		}

		param = params.subscribe(new DspParams.ParamKey("ref_freq", 1), this);
		AppLog.check(param != null);
		if(param!=null)
			setTransposition(param.value.getIntValue());

		param = params.subscribe(new DspParams.ParamKey("app_config", 2), this);
		AppLog.check(param != null);
		if(param!=null)
			temperamentOffset = param.value.getIntValue();
	}

	public static int freqToNoteIndex(double frequency) {
		double inNoteRatio = frequency * (1.0 / (referenceFrequency * transposeRatio));
		// Rounded semitone distance from the effective reference, 12·log2(f/ref); with ref 440,
		// 880 Hz gives 12 and 220 Hz gives -12.
		int result = (int) (double) Math.round(Math.log(inNoteRatio) * 12 * LOG2_RECIPROCAL);
		// The split into octave and note and the recombination give back the same count; for
		// example, -13 becomes octave -2 and note 11, which recombine to -13.
		int octave = result / 12;
		result = result % 12;
		if(result < 0) { result = result + 12; octave--; }
		result += octave * 12;
		return result;
	}

	public static int octaveOf(int octaveIndex, int noteValue) {
		// With octaveStart nonzero, one is added and then taken back for notes below octaveStart.
		// For example, octaveStart 3, offset 4 and octaveIndex 2 give 6 for note 1 and 7 for note
		// 5.
		int result = octaveIndex + ((octaveStart==0) ? temperamentOffset : temperamentOffset+1);
		if(octaveStart != 0 && noteValue < octaveStart)
			result--;
		return result;
	}

	public static double getCurrentReference() {
		return referenceFrequency*transposeRatio;
	}

	private static void setBaseFrequency(double ref) {
		referenceFrequency = ref;
		double cal = calibrationRatio;
		// For example, a reference of 442 gives about 0.99548. The native layer is notified only
		// when this ratio actually changes.
		calibrationRatio = 440.0/getCurrentReference();
		if(cal != calibrationRatio) {
			inverseRatio = 1/calibrationRatio;
			NativeMethods.changeRefFreq(getCurrentReference());
		}
	}

	private static void setTransposition(int transposeSemitones) {
		transposition = transposeSemitones;
		// For example, 12 semitones gives 2.0. With 2 semitones, about 1.12246, a 440 reference
		// becomes about 493.88.
		transposeRatio = Math.pow(2.0, transposeSemitones/12.0);
		double cal = calibrationRatio;
		calibrationRatio = 440.0/getCurrentReference();
		if(cal != calibrationRatio) {
			inverseRatio = 1/calibrationRatio;
			NativeMethods.changeRefFreq(getCurrentReference());
		}
	}

	@Override
	public void onSettingChanged(DspParams source, DspParams.Param param) {
		if(param.getName().equals("ref_freq")) {
			switch(param.index) {
				case 0:
					setBaseFrequency(param.value.getDoubleValue());
					break;
				case 1:
					setTransposition(param.value.getIntValue());
					break;
			}
		} else if(param.getName().equals("app_config")) {
			if(param.index==2)
				temperamentOffset = param.value.getIntValue();
		}
	}
}
