/*
 * Builds sorted tables of note frequencies from a temperament's twelve cent offsets and keeps
 * static default, active and monitor tables. setup picks the active table from the temperament
 * parameter and preference, and initialize names the monitor table. Each push sorts that table,
 * marks it current and sends its notes to NativeMethods. Lookups use native code only on the table
 * last pushed; other tables binary-search in Java. The frequency lookups convert with
 * PitchReference ratios, and subscribed tables rebuild and push again when their parameters
 * change.
 */
package app.tuner.dsp;

import com.cyrolin.dsp.dspnative.NativeMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.prefs.AppPreferences;
import app.tuning.NoteNames;
import app.tuning.TemperamentManager;

public class TemperamentTable implements DspParams.ParamListener {
	/**
	 * Set by setup: a subscribed table when temperaments are enabled, otherwise the default table.
	 */
	private static TemperamentTable activeInstance;
	/**
	 * Set by initialize. When null, pushes fall back to the active table and then to the default.
	 */
	private static TemperamentTable monitorInstance;
	private static TemperamentTable defaultInstance;  
	private static NoteLabel[] noteNames = NoteNames.englishSharps;  
	/**
	 * The table whose notes were last sent to native code; only this table may use native lookups.
	 */
	private static TemperamentTable currentInstance = null;
	private static boolean forced = false;
	
	private ArrayList<FrequencyNote> notes = new ArrayList<FrequencyNote>();
	private NoteComparator comparator = new NoteComparator();
	/**
	 * Reused search key, written under the notes lock before each binary search.
	 */
	private OctaveNote probe = new OctaveNote(0, 0, 0, 0);
	
	/**
	 * Frequency range, in hertz, whose octaves buildTemperament fills.
	 */
	private int lowFreq, highFreq;
	
	public static class NoteLabel {
	  public String label;
	  public String altLabel;
	  
	  public NoteLabel(String engLabel, String labEnglish, boolean showSharps) {
		label = engLabel;
		altLabel = labEnglish;
	  }
	}
	
	// for sorting
	private static class NoteComparator implements Comparator<Object> {
	  @Override
	  public int compare(Object objA, Object objB) {
		FrequencyNote a = (FrequencyNote) objA;
		FrequencyNote b = (FrequencyNote) objB;
		
		return ((a.getFrequency() - b.getFrequency()) < 0) ? -1 : 1;
	  }
	}
	
	/**
	 * Starts empty over 0 to 20000 Hz with no subscriptions; notes come from addNote.
	 */
	public TemperamentTable() {
	  this.lowFreq = 0;
	  this.highFreq = 20000;
	}
	
	/**
	 * The default table always builds equal temperament and subscribes to nothing, so it can be
	 * built with null params. Other tables build the given index and subscribe to the temperament
	 * entry and both ref_freq entries.
	 */
	private TemperamentTable (DspParams dspParams, int lowFrequency, int highFrequency, boolean isDefault, int responseId) {
	  int freq = isDefault ? 0 : responseId;
	  
	  this.lowFreq = lowFrequency;
	  this.highFreq = highFrequency;
	  
	  buildTemperament(freq);
	  
	  if (!isDefault) {
		DspParams.ParamKey pk = new DspParams.ParamKey("temperament", 0);
		dspParams.subscribe(pk, this);  
		
		pk = new DspParams.ParamKey("ref_freq", 0);
		dspParams.subscribe(pk, this);
		
		pk = new DspParams.ParamKey("ref_freq", 1);
		dspParams.subscribe(pk, this);
	  }
	}
	
	public static void initialize(DspParams dspParams, TemperamentTable monitorTable, boolean calling) {
	  monitorInstance = monitorTable;
	  forced = calling;
	  pushToNative(dspParams);
	}
	
	public static void setup(DspParams dspParams) {
	  DspParams.ParamKey configKey = new DspParams.ParamKey("app_config", 2);
	  // The temperament list comes from the file named in these params.
	  TemperamentManager.createDeferred(dspParams);
	  
	  if (AppPreferences.isTemperamentEnabled()) {
		int temperament = dspParams.peekIntKey(new DspParams.ParamKey("temperament", 0));
		// The stored index is clamped to the list: 40 with 20 temperaments gives 19, and a
		// negative value gives 0.
		int index = Math.max(0, Math.min(TemperamentManager.getInstance().getCount() - 1, temperament));
		
		dspParams.subscribe(configKey, activeInstance = new TemperamentTable(dspParams, 10, 20000, false, index));
	  } else {
		activeInstance = getDefault();
	  }
	  
	  // Both the active and the default table subscribe to app_config entry 2, so each sees
	  // octave-offset changes.
	  dspParams.subscribe(configKey, getDefault());
	  activeInstance.refresh(dspParams);
	  AppPreferences.isTemperamentEnabled();
	}
	  
	/**
	 * Pushes the monitor table, which may not be this one.
	 */
	private void refresh(DspParams dspParams) {
	  pushToNative(dspParams);
	}
	  
	private static void pushToNative(DspParams dspParams) {
	  TemperamentTable temperamentTable = getMonitor();
	  	
	  if (temperamentTable == null)
		return;
	    	
	  synchronized (temperamentTable.notes) {
		currentInstance = temperamentTable; 
		// Sorting happens before the notes are numbered, so the native keys follow ascending
		// frequency.
		Collections.sort(temperamentTable.notes);
	  }
	  	 
	  synchronized (getDefault()) {
	      int index = 0;
		  NativeMethods.DaTunerInstrumentTemperamentNoteNode[] note = 
			  new NativeMethods.DaTunerInstrumentTemperamentNoteNode[1];
		      
		  note[0] = new NativeMethods.DaTunerInstrumentTemperamentNoteNode();
		  
		  for (FrequencyNote fn : temperamentTable.notes) {
		    // Each note carries its list position in index and highKey, which lets findNoteNative
		    // use a key from getNearestNoteKey directly as a list index. The semitone goes in
		    // numerator and the octave in denominator.
		    fn.index = index;
		    
		    AppLog.check(fn.noteIndex < 12);
		    
		    note[0].frequency = fn.frequency; 
		    note[0].denominator = fn.octave;	
		    note[0].lowKey = 1;
			note[0].numerator = fn.noteIndex;
		    note[0].highKey = index;
		    
		    NativeMethods.addInstrumentNotes(note);

		    index++;
		  }
	
		  NativeMethods.commitInstrumentNotes();
	  }
	    
	  // Flips notif between 0 and 1, so its value changes on every push.
	  DspParams.Param p = dspParams.find("notif", 0);
	  p.setInt(p.value.getInt() != 0 ? 0 : 1);
	}
	
	private int findNearestNote(double freq, FrequencyNote optResultNote) {
	  int index;
	  FrequencyNote note = null;
	  // The input is scaled by calibrationRatio before searching, and the chosen note is scaled
	  // back by inverseRatio.
	  double localFreq = freq * PitchReference.calibrationRatio;
	  
	  synchronized (this.notes) {
	    probe.frequency = localFreq;
	    
	    index = ListSearch.findNearestIndex(this.notes, probe, this.comparator);
	    
		if (index >= 0 && index <= (this.notes.size() - 1)) {
	      if (index == (this.notes.size() - 1)) {
		    note = this.notes.get(index);
	      } else {
		    FrequencyNote noteA = this.notes.get(index);
	      
		    // When the probe lies between two notes, the closer one on a log scale wins, so the
		    // split falls at their geometric mean. Between 440 and 466.16 the cut is about 452.9
		    // Hz, so 452 picks 440; a tie picks the lower note.
		    if (noteA.frequency > localFreq) {
			  note = noteA;
		    } else {
		      FrequencyNote noteB = this.notes.get(index + 1);
	
		      double delta1 = Math.log(localFreq / noteA.frequency);
		      double delta2 = Math.log(noteB.frequency / localFreq);
	
		      AppLog.check((delta1 >= 0) && (delta2 >= 0));
	
		      if (delta2 < delta1) {
			    note = noteB; index++;
		      } else {
			    note = noteA;
		      }
		    }
		  }
		} else {
		  // An index outside the list returns -1 and leaves optResultNote untouched.
		  index = -1;
		}
	  }
	  
	  if (null != optResultNote && null != note) {
		optResultNote.copyFrom(note);
		optResultNote.frequency *= PitchReference.inverseRatio;
	  }
	
	  return index;
	}
	
	private int findNoteNative(double freq, FrequencyNote optResultNote) {
	  FrequencyNote note = null;
	  int index = -1;
	  
	  if (currentInstance == this) {
	    synchronized (this.notes) {  
		  // Unlike the Java search, the frequency goes to native code unscaled. A key outside the
		  // list gives -1.
		  int key = NativeMethods.getNearestNoteKey(freq);
		  
		  if (key >= 0 && key < this.notes.size()) {
		    if (null != optResultNote) {
			  note = this.notes.get(key);
		    }
		  
		    index = key;
		  }
		}
	  } else {
		AppLog.check(currentInstance == this);
	  }
	
	  if (null != optResultNote && null != note) {
		  optResultNote.copyFrom(note);
		  optResultNote.frequency *= PitchReference.inverseRatio;
	  }
	  
	  return index;
	}
	
	public static NoteLabel getNoteLabel(int index) {	    
	  return ((null != noteNames) && (index < noteNames.length)) ? noteNames[index] : null;
	}
	
	public static TemperamentTable getDefault() {
	  if (null == defaultInstance)
		defaultInstance = new TemperamentTable(null, 10, 20000, true, 0);
	  
	  return defaultInstance;
	}
	
	public static TemperamentTable getMonitor() {
	  TemperamentTable table = monitorInstance;
	  
	  if (null == table) {
		table = getCurrent();
	  }
		
	  return table;
	}
	
	public static TemperamentTable getCurrent() {
	  TemperamentTable table = activeInstance;
		 	  
	  if (null == table)
		table = getDefault();

	  return table;
	}

	public static boolean isFlagSet() {
	  return forced;
	}
	
	public static void setNoteNames(NoteLabel[] names) {
	  if (null != names)
		noteNames = names;
	}
	
	public void sortNotes() {
	  synchronized (this.notes) {
		Collections.sort(this.notes);
	  }
	}
	
	public int findNote(double freq, FrequencyNote optResultNote) {
	  return findNoteChecked(freq, optResultNote, false);
	}
	
	public int findNoteChecked(double freq, FrequencyNote optResultNote, boolean forceSoftware) {
	  // forceSoftware, or a table not currently loaded in native code, uses the Java search.
	  return forceSoftware || (this != currentInstance) ?
		  findNearestNote(freq, optResultNote) : findNoteNative(freq, optResultNote);
	}
		
	public String getLabel(int index) {
	  // Indices past the end of the name list give "?".
	  return (index < noteNames.length) ? noteNames[index].label : "?";
	}
	
	public String getAltLabel(int index) {
	  return (index < noteNames.length) ? noteNames[index].altLabel : "?";
	}
	
	public double getFrequency(int index) {
	  double freq = 0.0;
	  
	  synchronized (this.notes) {
		int maxIndex = this.notes.size() - 1;
	
		// An out-of-range index gives 0.
		if ((index >= 0) && (index <= maxIndex)) {
		  FrequencyNote note = this.notes.get(index);
		
		  freq = note.frequency;	
		}
	  }
	  
	  return freq * PitchReference.inverseRatio;
	}
	
	public double getFrequencyWithCents(int index, double cents) {
	  double freq = 0.0;
	  
	  synchronized (this.notes) {
		if ((index >= 0) && (index < this.notes.size())) {
		  FrequencyNote note = this.notes.get(index);
		  
		  if (null != note) {
		    freq = note.frequency;	
		    // Moves the note by the given cents. If LOG2_RECIPROCAL is 1/ln 2, this factor is
		    // 2^(cents/1200), so +100 cents multiplies by about 1.0595.
		    freq *= Math.exp(cents / (PitchReference.LOG2_RECIPROCAL * 1200.)); 
		  }
		}
	  }
	  
	  return freq * PitchReference.inverseRatio;
	}
	
	public boolean loadNote(int index, LabeledNote note, boolean setLabels) {
	  FrequencyNote fn = null;
	  
	  synchronized (this.notes) {
		int maxIndex = this.notes.size() - 1;
		
		if ((index >= 0) && (index <= maxIndex)) {
	      fn = this.notes.get(index);
		}
	  }
	  
	  // The note is copied outside the lock. An invalid index returns false and leaves note
	  // unchanged.
	  if (null != fn) {
		note.copyFrom(fn);
		note.setFrequency(note.getFrequency() * PitchReference.inverseRatio);
		
		if (setLabels) {
		  note.setLabels(fn.getNoteName(), fn.getNoteDescription(), fn.getOctaveLabel());
		}
	  }
	  
	  return (null != fn) ? true : false;
	}
	
	public int getNoteCount() {
	  return this.notes.size();
	}	  
	
	public int getMaxIndex() {
	  return this.notes.size() - 1;
	}
	
	public double getResolution() {
	  // Finds the smallest step between neighbouring notes, in octaves; equal temperament gives
	  // 1/12, about 0.083. The default table stops after its first pair and the active table after
	  // 13 pairs; other tables scan every pair. A zero step is reported as 0.1, and a list of
	  // fewer than two notes returns Double.MAX_VALUE.
	  double resolution = Double.MAX_VALUE;
	  
	  synchronized (this.notes) {
		FrequencyNote previous = null;
		boolean firstOctave = true;
		int count = 0;
	      
	    for (FrequencyNote note : notes) {
	      if (!firstOctave) break;
		  
		  if (null != note && null != previous) {
		    double resoInOctaves = Math.log(note.getFrequency() / previous.getFrequency()) / Math.log(2.0);
			    
		    AppLog.check(resoInOctaves > 0);			    
		    resolution = Math.min(resoInOctaves, resolution);
		      
		    if ((defaultInstance == this) || ((activeInstance == this) && (count >= 12)))
			  firstOctave = false;
		      
		    count++;
		  }
		  			    
	      previous = note;
		}
	  }
	    
	  return (resolution == 0.) ? 0.1 : resolution;
	}
	
	@Override
	public void onSettingChanged(DspParams dspParams, DspParams.Param param) {
	  if (param.getName().equals("temperament")) {
	    // Temperament entry 0 rebuilds with the new index and pushes again.
	    if (param.index == 0) {
		  buildTemperament(param.value.getInt());
		  refresh(dspParams);
	    }
	  } else if (param.getName().equals("app_config") && param.index == 2) {
		int octave = param.value.getInt();
		  
		// temperamentOffset is static, so when both subscribed tables receive the change, the
		// second sees it already stored and skips the push.
		if (octave != PitchReference.temperamentOffset) {
		  PitchReference.temperamentOffset = octave;
		  refresh(dspParams);
		}
	  }
	}
	
	public static class TuningSpec {
	  public int index;
	  public double hz;
	  public double cents;
	}
	    
	private void buildTemperament(int temperamentIndex8) {
	  try {  
		// Offsets are cents per semitone, counted from A; all zeros is equal temperament, which
		// index 0 keeps. Other indices are clamped to the list and fall back to zeros when no
		// offsets come back.
		float[] temp = new float[12]; // no offsets: equal temperament
			    
	    if (temperamentIndex8 != 0) {
		  final int index = Math.max(0, Math.min(TemperamentManager.getInstance().getCount()-1, temperamentIndex8));
		  float[] list = TemperamentManager.getInstance().getOffsets(index);
		    
		  if (null != list)
			temp = list;
	    }
			    
	    ArrayList<FrequencyNote> newList = new ArrayList<FrequencyNote>();
			    
	    int lowIndex = PitchReference.freqToNoteIndex(lowFreq);
	    int highIndex = PitchReference.freqToNoteIndex(highFreq);
			    
	    // Floor and ceiling widen the range to whole octaves, so the table always holds full
	    // groups of 12 starting on note 0.
	    int firstOctave = (int) Math.floor(lowIndex / 12.);
	    int lastOctave = (int) Math.ceil(highIndex / 12.);
			    
	    int expectedCount = (lastOctave - firstOctave + 1) * 12;
	    
	    for (int i = 0, index = firstOctave; index <= lastOctave; index++) {
		  for (int j = 0; j < 12; j++) {
		    int noteIndex = 12 * index + j;
				    
		    // Each note is 440 Hz times 2^((100n + offset)/1200): n = 12 with no offset gives 880,
		    // and n = 0 with +10 cents gives about 442.5.
		    double freq = 440.0 * Math.pow(2.0, (100.0 * noteIndex + temp[j]) / 1200.0);
				    
		    OctaveNote on = new OctaveNote(freq, index, j, i);
				  	
				    newList.add(on);
			    	i++;
			  }
		}
			    
	    // A size mismatch is only logged; the new list is still installed.
	    if (expectedCount != newList.size())
		  AppLog.errorWithThrowable(this.getClass().getName(), "table size of " + expectedCount + " did not match " + newList.size(), null);
			    
	    // The list contents are replaced whole. Any exception, such as an offset array shorter than 12, is
	    // caught below and leaves the previous notes in place.
	    synchronized (this.notes) {
	      this.notes.clear();
	      this.notes.addAll(newList);
	    }
	  } catch (Exception t) {
		AppLog.warningWithException(this.getClass().getName(), "Could not configure temperaments", t);
	  }
	}
	
	public FrequencyNote getNoteAt(int noteIndex, int octave) {
	  FrequencyNote retVal = null;
	  
	  AppLog.check((this == defaultInstance) || (this == activeInstance));
	  
	  if ((this == defaultInstance) || (this == activeInstance)) {
		if (notes.size() > 0) {
		  int lowOctave = notes.get(0).octave;
		  int highOctave = notes.get(notes.size() - 1).octave;
		
		  if ((octave >= lowOctave) && (octave <= highOctave)) { 
			// This works because the table holds whole octaves starting on note 0: with first
			// octave -4, octave -3 note 2 sits at 12 + 2 = 14. Only the default and active tables
			// answer; other tables, and octaves outside the table, get null.
			octave = octave - lowOctave;
		
		    if (octave >= 0) {
		      int index = 12 * octave + noteIndex; 
		
		      AppLog.check(index < notes.size());
		
		      retVal = notes.get(index);
		    }
		  }
		}
	  }
	  
	  return retVal;
	}
	
	public int getNoteNumber(int index) {
	  // Returns the note's octave, or 0 for an invalid index.
	  int octave = 0;
	  
	  synchronized (this.notes) {
		int maxIndex = this.notes.size() - 1;
	
		if ((index >= 0) && (index <= maxIndex)) {
		  FrequencyNote note = this.notes.get(index);
		
		  octave = note.octave;
		}
	  }
	  
	  return octave;
	}
	
	public void addNote(FrequencyNote note) {
	  // Not locked and not sorted; sortNotes or a push puts the list in order.
	  notes.add(note);
	}
}
