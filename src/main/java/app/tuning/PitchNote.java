/*
 * Builds one note of a tuning from an XML element. It reads either an explicit frequency or a note
 * name such as "C#4", turning the name into a pitch class, an optional octave and default display
 * labels. Symbol, superscript, subscript and cents are copied straight from attributes. When only
 * a note name is given, a missing symbol or superscript is filled from the default temperament
 * table. Octave numbers are shifted by a global temperament offset and by the parent's scale
 * index, which is why parent is assigned before any parsing.
 */
package app.tuning;

import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.PitchReading.Note;
import app.tuner.dsp.PitchReference;
import app.tuner.dsp.TemperamentTable;
import org.w3c.dom.Element;

class PitchNote extends TreeNode {
    String symbol = null;
    String subscript = "", superscript = "";
    /**
     * -1000 marks pitchClass and octave as unset; both keep that value when a frequency attribute
     * is used instead of a note name.
     */
    int pitchClass = -1000;
    int octave = -1000;
    double cents = 0;
    double frequency;

    public PitchNote(Element elt, TuningNode parent) {
        this.parent = parent;
        // -1 marks that no frequency was read; the note-name path leaves it at -1.
        frequency = -1;

        readVersion(elt);
        // DOM getAttribute returns an empty string for an absent attribute, so the length checks
        // below are what detect a missing value.
        String freqStr = elt.getAttribute("frequency");
        String symbolStr = elt.getAttribute("symbol");
        String superscriptStr = elt.getAttribute("superscript");
        String subscriptStr = elt.getAttribute("subscript");
        String noteStr = elt.getAttribute("note");
        String centsStr = elt.getAttribute("cents");

        if (symbolStr != null && symbolStr.length() > 0) {
            symbol = symbolStr;
        }

        if (superscriptStr != null && superscriptStr.length() > 0) {
            superscript = superscriptStr;
        }

        if (subscriptStr != null && subscriptStr.length() > 0) {
            subscript = subscriptStr;
        }

        if (centsStr != null && centsStr.length() > 0) {
            cents = FrequencyMath.parseNumber(centsStr);
        }

        // If a pure number frequency (just frequency number)was specified, pass it along.
        if (freqStr != null && freqStr.length() > 0) {
            // A frequency attribute wins: the note attribute is then ignored, and pitch class,
            // octave and the default labels are left untouched.
            frequency = FrequencyMath.parseNumber(freqStr);
        } else if (noteStr != null && noteStr.length() > 0) {
            // determine if a note was specified and compute pitch class from it.
            char[] chars = noteStr.toCharArray();
            boolean hasOctaveDigit = false, isSharp = false, isFlat = false;
            // pc is twice the letter's distance from A (A=0, B=2, ..., G=12), not a semitone
            // count; the switch below maps these doubled values onto notes.
            int pc = -1;
            for (int index = 0; index < chars.length; index++) {
                char c = chars[index];
                // Testing pc first means a leading 'b' is read as the letter B, while a later 'b'
                // marks a flat. For example, "Bb3" gives pc 2 and then sets the flat.
                if (c == 'b' && pc != -1) {
                    // A 'b' after the note letter is a flat, as in "Bb3".
                    isFlat = true;
                } else if (c >= 'a' && c <= 'g') {
                    pc = 2 * (c - 'a');
                } else if (c >= 'A' && c <= 'G') {
                    pc = 2 * (c - 'A');
                } else if (c == '#') {
                    isSharp = true;
                } else if (c == 's') {
                    // 's' is also a flat mark, so "Es" yields pc 8 minus 1, which is 7.
                    isFlat = true;
                } else if (c >= '0' && c <= '9') {
                    hasOctaveDigit = true;
                }
            }

            // The sharp is tested first, so a name holding both '#' and a flat mark only gets the
            // +1.
            if (isSharp) {
                // case if there is a sharp.
                pc++;
            } else if (isFlat) {
                // case if there is a flat.
                pc--;
            }

            // Decide on pitch class of this note based on pitch class.
            Note n;
            // Worked cases: "C#4" gives 4+1=5, which is Csh; "Bb" gives 2-1=1, which is Ash; "Ab"
            // gives -1, which is Gsh. Unlisted values, such as -2 from a flat with no letter, fall
            // to A.
            switch (pc) {
                default:
                case 0:
                    n = Note.A;
                    break;
                case 1:
                    n = Note.Ash;
                    break;
                case 2:
                case 3:
                    n = Note.B;
                    break;
                case 4:
                    n = Note.C;
                    break;
                case 5:
                    n = Note.Csh;
                    break;
                case 6:
                    n = Note.D;
                    break;
                case 7:
                    n = Note.Dsh;
                    break;
                case 8:
                case 9:
                    n = Note.E;
                    break;
                case 10:
                    n = Note.F;
                    break;
                case 11:
                    n = Note.Fsh;
                    break;
                case 12:
                    n = Note.G;
                    break;
                case 13:
                    n = Note.Gsh;
                    break;
                case -1:
                    n = Note.Gsh;
                    break;
            }

            if (hasOctaveDigit) {
                // If an octave number was given, compute the octave from it,
                // relative to the parent's scale index.
                int octavenum = (int) Math.round(FrequencyMath.parseNumber(noteStr));
                int curpc = n.ordinal();
                int octave;

                // With scale index 0, the octave is the written number minus the temperament
                // offset. Otherwise one extra is subtracted and then added back for notes whose
                // ordinal lies below the scale index. For example, with scale index 3, ordinal 1
                // keeps octavenum minus the offset while ordinal 5 gets one less.
                if (TuningNode.getScaleIndex(parent) == 0)
                    octave = octavenum - PitchReference.temperamentOffset;
                else {
                    octave = octavenum - (PitchReference.temperamentOffset + 1);
                    if (curpc < TuningNode.getScaleIndex(parent))
                        octave++;
                }
                pitchClass = curpc;
                // The local octave shadows the field inside this block, hence this.octave.
                this.octave = octave;
            } else {
                pitchClass = n.ordinal();
                // No local octave exists here, so this writes the field and keeps it at the -1000
                // unset mark.
                octave = -1000;
            }

            // Defaults are filled only on this note-name path; with a frequency attribute and no
            // symbol attribute, symbol stays null.
            if (symbolStr == null || symbolStr.length() <= 0) {
                symbol = TemperamentTable.getDefault().getLabel(n.ordinal());
            }

            if (superscriptStr == null || superscriptStr.length() <= 0) {
                superscript = TemperamentTable.getDefault().getAltLabel(n.ordinal());
            }
        }
    }
}
