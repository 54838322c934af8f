/*
 * Turns each PitchNote of a tuning into CustomNote entries appended to a TemperamentTable,
 * numbered in the order they are added. A note gives either a frequency, scaled by its tuning's
 * reference pitch, or a pitch class and octave looked up in the current temperament and shifted by
 * cents.
 */
package app.tuning;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.CustomNote;
import app.tuner.dsp.FrequencyNote;
import app.tuner.dsp.PitchReading;
import app.tuner.dsp.TemperamentTable;

class FrequencyMapper {
    private TemperamentTable registry;
    private int mappedCount = 0;

    FrequencyMapper(TemperamentTable registry){
        this.registry = registry;
    }

    public void mapNote(PitchNote note) {

        int min = note.octave;
        int max = min;
        // An octave of -1000 means none was given, and the note is then expanded over every octave
        // from the default table's first to its last note number.
        if(min == -1000) {
            TemperamentTable t = TemperamentTable.getDefault();
            min = t.getNoteNumber(0);
            max = t.getNoteNumber(t.getMaxIndex());
        }

        int octaveNum = min;
        while(octaveNum <= max)
        {
            if(note.frequency > 0 || (note.pitchClass >= 0 && octaveNum != -1000)) {
                double freq = 440;
                int octave = octaveNum;
                int pnote = note.pitchClass;
                boolean noError = true;
                if(note.frequency > 0) {
                    // The parent must be a TuningNode. The value is moved onto a 440 Hz reference:
                    // 216 against a 432 Hz reference gives 440 / 432 × 216 = 220 Hz.
                    freq = 440 / ((TuningNode) note.getParent()).getReferenceHz(true) * note.frequency;
                    if(pnote < 0 || octave == -1000) {
                        PitchReading pr = new PitchReading(440);
                        pr.setFrequency(freq);
                        octave = pr.getOctave();
                        pnote = pr.getNoteIndex();
                    }
                    noError = true;
                } else if(pnote >= 0 && octave != -1000) {
                    FrequencyNote fn = TemperamentTable.getCurrent().getNoteAt(pnote, octave);
                    // The assignment records whether the lookup found a note, and a missing note
                    // is skipped without a warning. Cents scale by 2^(cents/1200), so 100 cents
                    // multiplies by about 1.0595.
                    if(noError = (null != fn)) {
                        freq = fn.getFrequency();
                        if (note.cents != 0.0)
                            freq *= Math.pow(2.0, (note.cents / 1200.0));
                    }
                }
                if(noError) {
                    String symbol = (note.symbol != null && note.symbol.length() > 0) ? note.symbol : null;
                    String superscript = (note.superscript != null && note.superscript.length() > 0) ? note.superscript : null;
                    String subscript = (note.subscript != null && note.subscript.length() > 0) ? note.subscript : null;
                    CustomNote custom = new CustomNote(freq, mappedCount, pnote, octave, symbol, superscript, subscript);
                    registry.addNote(custom);
                    ++mappedCount;
                    // Holds only while this mapper is the registry's only writer and the registry
                    // started empty.
                    AppLog.check(registry.getNoteCount() == mappedCount);
                }
            } else
                AppLog.warningWithException(getClass().getName(), "Invalid frequency mapping 3.",null);

            octaveNum++;
        }
    }
}
