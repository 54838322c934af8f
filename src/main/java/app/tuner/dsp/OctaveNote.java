/*
 * Note that accepts a note value up to one octave below the normal range. The base class stores
 * the raw value and octave. Display copies wrap a negative value into the next lower octave, and
 * the name, octave label and description are all looked up with those display values.
 */
package app.tuner.dsp;

// Handles the cases where the octave changes
public class OctaveNote extends FrequencyNote {
	private int displayOctave = 0;
	private int displayNoteIndex = 0;

	public OctaveNote(double frq, int oct, int noteVal, int goodIndex) {
		setValues(frq, goodIndex, noteVal, oct);
		this.displayOctave = oct;     // noteVal < 0 means the note belongs to the previous octave
		this.displayNoteIndex = noteVal;
		// For example, noteVal -1 with octave 4 displays as note 11 in octave 3.
		if(noteVal < 0) {
			displayNoteIndex = noteVal + 12;
			displayOctave = oct - 1;
		}
	}

	@Override
	public String getNoteName() {
		String result = Integer.toString(displayNoteIndex);
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(displayNoteIndex);
		if(nl != null)
			result = nl.label;

		return result;
	}
	@Override
	public String getOctaveLabel() {
		int nIdx = displayNoteIndex;
		// Indexes outside 0 to 11 are treated as 0 when computing the label.
		if(nIdx < 0 || nIdx >= 12) nIdx = 0;
		int oct = displayOctave;
		return Integer.toString(PitchReference.octaveOf(oct, nIdx));
	}
	@Override
	public String getNoteDescription() {
		String result = "";
		TemperamentTable.NoteLabel nl = TemperamentTable.getNoteLabel(displayNoteIndex);
		if(nl != null)
			result = nl.altLabel;

		return result;
	}

	@Override
	protected void setValues (double freq, int index, int noteIndex, int octave) {
		super.setValues(freq, index, noteIndex, octave);
	}
}
