package app.tuner.dsp;

public class CustomNote extends FrequencyNote {
	String customName;
	String customOctave;
	String customDescription;

	/**
	 * Each getter returns the caller-supplied string when it is non-null and otherwise falls back
	 * to the label computed by FrequencyNote from the note index and octave.
	 */
	public CustomNote(double frq, int index, int valueIndex, int octave, String name, String description, String octLbl) {
		super.setValues(frq, index, valueIndex, octave);
		customName = name;
		customOctave = octLbl;
		customDescription = description;
	}

	@Override
	public double getFrequency() {
		double frq = frequency;
		// A negative stored frequency is reported as 1000; for example, -1 yields 1000. This also
		// affects ordering, because compareTo reads getFrequency.
		if(frq<0) frq = 1000;
		return frq;
	}

	@Override
	public String getNoteName() {
		if (customName != null)
			return customName;

		return super.getNoteName();
	}
	@Override
	public String getOctaveLabel() {
		if (customOctave != null)
			return customOctave;

		return super.getOctaveLabel();
	}
	@Override
	public String getNoteDescription() {
		if (customDescription != null)
			return customDescription;

		return super.getNoteDescription();
	}
}
