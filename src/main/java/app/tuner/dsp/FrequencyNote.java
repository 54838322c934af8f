package app.tuner.dsp;

public class FrequencyNote implements Comparable<Object> {
	protected double frequency = 0.0;
	protected int    index;
	protected int    noteIndex = 0;
	protected int    octave = 0;
	
	public void copyFrom(FrequencyNote other) {
		setValues (other.frequency, other.index, other.noteIndex, other.octave);
	}
	public double getFrequency() {
		return frequency;
	}
	public int getIndex() {
		return index;
	}

	/**
	 * Compares this object with the specified object for order. Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.
	 * 
	 * @throws ClassCastException
	 *             if the specified object's type prevents it from being compared
	 *             to this object.
	 */
	@Override
	public int compareTo(Object another) throws ClassCastException {
		if(another instanceof FrequencyNote) {
			FrequencyNote other = (FrequencyNote) another;
			// Uses getFrequency, so subclass overrides apply. Truncating after *1000 makes notes
			// within 0.001 Hz equal: 440.0004 vs 440.0 gives 0.
			return (int) ((getFrequency() - other.getFrequency()) * 1000);
		} else {
			throw new ClassCastException("A FreqToNoteData object expected.");
		}
	}
	public String getNoteName() {
		// Falls back to the numeric note index when the table has no label.
		String result = Integer.toString(noteIndex);
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(noteIndex);
		if (nl!=null)
			result = nl.label;

		return result;
	}
	public String getOctaveLabel() {
		int nIdx = noteIndex;
		// Out-of-range note indices are treated as 0 for the octave shift.
		if(nIdx < 0 || nIdx >= 12) nIdx = 0;
		int octDisplayIndex = octave;
		return Integer.toString(PitchReference.octaveOf(octDisplayIndex, nIdx));
	}

	@Override
	public boolean equals(Object o) throws ClassCastException {
		// Any non-note argument, null included, is not equal.
		if (!(o instanceof FrequencyNote))
			return false;
		return compareTo(o) == 0;
	}
	@Override
	public int hashCode() {
		// Equality allows a small frequency tolerance, so only a constant hash stays consistent with equals.
		return 0;
	}
	public String getNoteDescription() {
		String result = "";
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(noteIndex);
		if (nl!=null)
			result = nl.altLabel;

		return result;
	}
	protected void setValues (double freq, int index, int noteIndex, int octave) {
		this.frequency = freq;
		AppLog.check(index >= 0);
		this.index = index;
		this.noteIndex = noteIndex;
		this.octave = octave;
	}
	public void setFrequency(double freq) {
		frequency = freq;
	}
	public void setIndex(int index) {
		AppLog.check(index >= 0);
		this.index = index;
	}
	public void reset() {
		setValues(0.0, 0, 0, 0);
	}
}
