/*
 * Maps a frequency to the nearest equal-tempered semitone relative to referenceHz. It stores the
 * note index (0 is A), the octave, and the error in hertz and cents. setFrequency is synchronized
 * and ignores non-positive input, keeping the last values.
 */
package app.tuner.dsp;

public class PitchReading {
  public enum Note {
	A,
	Ash,
	B,
	C,
	Csh,
	D,
	Dsh,
	E,
	F,
	Fsh,
	G,
	Gsh
  };
  
  private double referenceHz = defaultReference;
  private double frequency = referenceHz;
  private int noteIndex = Note.A.ordinal();  
  private double hzError = 0;
  private double centsError = 0;
  private int octave = 0;
  
  public static double defaultReference = 440.; 
  private static final double INV_LOG2 = 1.0 / Math.log(2.0);
  
  public PitchReading(double hz) {
	setFrequency(hz);
  }
  
  public int getNoteIndex() {
	return noteIndex;
  }
  
  public int getOctave() {
	return octave;
  }
    
  public synchronized void setFrequency(double frequency) {
	if (frequency > 0) {
      this.frequency = frequency;
		  
      double ratio = this.frequency / referenceHz;
      // note is the distance in semitones, 12 * log2(f / ref): 466.16 Hz against 440 gives about
      // 1, so Ash in octave 0.
      double note = Math.log(ratio) * Note.values().length * INV_LOG2;
	  double rounded = Math.round(note);
	  		  
	  int nIndex = (int) rounded;
	  int octave = nIndex ;
	  
	  octave /= Note.values().length;
	  
      // Java division truncates toward zero and % keeps the sign, so negative results are
      // corrected here: 415.3 Hz gives -1, which becomes index 11 (Gsh) in octave -1.
      nIndex = nIndex % Note.values().length;
	
	  if (nIndex < 0) {
        nIndex += Note.values().length;
        octave--;
	  }
	  
      this.noteIndex = nIndex;
	  this.octave = octave;
	  
      double noteFrequency = referenceHz * Math.pow(2.0, rounded / (double) Note.values().length);
	  
      double ratio2 = this.frequency / noteFrequency;	  
	  
      this.hzError = this.frequency - noteFrequency;
	  // For example, 445 Hz against A 440 gives 1200 * log2(445/440), about +19.6 cents.
	  this.centsError = (ratio2 < 0) ? 0 : (Math.log(ratio2) * 1200.0 * INV_LOG2);
	}
  }  
}
