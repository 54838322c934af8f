/*
 * Note whose name, description and octave label are plain strings set by setLabels. Each getter
 * returns its string as stored, which is null before setLabels is called.
 */
package app.tuner.dsp;

public class LabeledNote extends FrequencyNote {
	private String name;
	private String description;
	private String octaveLabel;
	@Override
	public String getNoteName() {
		return name;
	}
	@Override
	public String getOctaveLabel() {
		return this.octaveLabel;
	}
	@Override
	public String getNoteDescription() {
		return description;
	}
	public void setLabels(String name, String description, String octaveLabel) {
		this.name = name;
		this.description = description;
		this.octaveLabel = octaveLabel;
	}
}
