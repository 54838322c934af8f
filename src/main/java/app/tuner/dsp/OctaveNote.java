package app.tuner.dsp;

// Handles the cases where the octave changes
public class OctaveNote extends FrequencyNote {
	private int octave2 = 0;
	private int noteIndex2 = 0;

	public OctaveNote(double frq, int oct, int noteVal, int goodIndex) {
		setValues(frq, goodIndex, noteVal, oct);
		this.octave2 = oct;     // noteVal < 0 means the note belongs to the previous octave
		this.noteIndex2 = noteVal;
		// Example: noteVal -1 with oct 4 gives note 11 in octave 3, while the base fields keep -1
		// and 4. Only one shift is applied, so values below -12 stay negative.
		if(noteVal < 0) {
			noteIndex2 = noteVal + 12;
			octave2 = oct - 1;
		}
	}

	@Override
	public String getNoteName() {
		String result = Integer.toString(noteIndex2);
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(noteIndex2);
		if(nl != null)
			result = nl.label;

		return result;
	}
	@Override
	public String getOctaveLabel() {
		int nIdx = noteIndex2;
		if(nIdx < 0 || nIdx >= 12) nIdx = 0;
		int oct = octave2;
		return Integer.toString(PitchReference.octaveOf(oct, nIdx));
	}
	@Override
	public String getNoteDescription() {
		String result = "";
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(noteIndex2);
		if(nl != null)
			result = nl.altLabel;

		return result;
	}

	@Override
	protected void setValues (double freq, int index, int noteIndex, int octave) {
		super.setValues(freq, index, noteIndex, octave);
	}
}
