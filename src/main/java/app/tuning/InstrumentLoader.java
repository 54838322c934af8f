/*
 * Builds a tree of instruments, sub-instruments, tunings and notes from XML and applies a chosen
 * tuning to the shared DSP parameters. A single instance made by init parses a built-in XML
 * string. For pro users with storage access it then merges user XML from the downloads area:
 * through a stored MediaStore URI from API 29 up, or by scanning the download folder below that,
 * after seeding that area with a copy of the defaults and moving older files there. parseXml and
 * parseNodes walk the DOM depth by depth into CategoryNode, InstrumentNode, SubinstrumentNode,
 * TuningNode and PitchNote. registerPreferences subscribes to three temperament parameters; a
 * change to the third makes applyTuning write reference pitch, transposition and a sorted
 * TemperamentTable back into the parameters.
 */
package app.tuning;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.TemperamentTable;
import app.prefs.AppPreferences;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.MediaStoreUtils;
import com.ralletix.dsp.datuner.utils.Theme;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implements DspParams.ParamListener so onPreferenceChanged receives the temperament parameter
 * updates subscribed in registerPreferences. The instance lives in a static field reached through
 * getInstance, and the constructor is private, so the only way to build one is init. All tree
 * state lives in instance fields, so calling init again builds a fresh tree and a fresh set of
 * selected names; the old instance keeps whatever subscriptions it had made on its own.
 */
public class InstrumentLoader implements DspParams.ParamListener {

    // class member variables
    private static InstrumentLoader instance = null;
    /**
     * Root of the loaded tree. Its children are InstrumentNodes in the order the tree holds them,
     * and the int indexes taken by getSubInstrumentNames and getTuningNames are positions in that
     * child list. The empty node given here is replaced in the constructor by the tree returned
     * from loadDefaults, so after construction this never refers to the initial empty node.
     */
    private CategoryNode instruments = new CategoryNode();
    /**
     * Set only in registerPreferences. Until then onPreferenceChanged returns early on every
     * change, so no tuning can be applied before the three subscriptions exist, even if a
     * temperament parameter changes during construction.
     */
    private boolean loaded;
    /**
     * Parameter store given to the constructor. It has to be assigned before loadDefaults runs,
     * because loadDefaults reads the stored instrument file URI from it on API 29 and up.
     * applyTuning and onPreferenceChanged work on the store passed to them as an argument, not on
     * this field.
     */
    private DspParams prefs;
    /**
     * Names of the active selection, kept as a set: applyTuning assigns all three together when a
     * tuning is found and clears all three together when it is not. The three getters below return
     * a value only when all three are non-null, so a reader never sees a mix of old and new names.
     */
    private String temperamentName = null;
    private String instrumentName = null;
    private String tuningName = null;
    /**
     * Optional callback run at the end of every applyTuning call, on both the found and the
     * not-found path, after the parameters have been written. setChangeListener governs how it is
     * replaced.
     */
    private Runnable changeListener = null;
    private Theme theme = AppPreferences.getCurrentTheme();

    /**
     * Private so instances come only from init. The order of steps matters: prefs is stored first
     * because loadDefaults reads from it, then the whole tree is built, and only then is the
     * temperament parameter re-announced, so subscribers reacting to that notice can already query
     * a complete tree.
     */
    private InstrumentLoader(DspParams prefs) {
        this.prefs = prefs;
        // Builds the whole tree synchronously, including every external file read, directory scan,
        // migration and template write that loadDefaults performs, so constructing the loader
        // blocks the calling thread for all of that work.
        instruments = loadDefaults();
        // Looks up the temperament parameter at index 0. A missing parameter or a value of zero or
        // less sends nothing; a positive value, say 2, triggers notifyListeners so that
        // subscribers of that parameter react to the stored value after the instrument tree has
        // been built.
        DspParams.Param param = prefs.find("temperament", 0);
        if (param != null && param.value.getInt() > 0) {
            param.notifyListeners();
        }
    }

    /**
     * Looks up the tuning named by the three arguments and, when found, writes its reference pitch
     * and transposition into prefs and installs a sorted note table built from its notes. When
     * nothing matches, it clears the stored names, resets transposition only if a tuning had been
     * active, and installs a null table. The change listener runs in both cases.
     */
    private void applyTuning(DspParams prefs, String tempName, String instName, String tuningName) {
        // Returns null when any of the three levels is missing, for example a known instrument
        // with an unknown sub-instrument name, which sends control to the else branch below.
        TuningNode node = findTuning(tempName, instName, tuningName);
        if (node != null) {
            // Names are stored only after the node has been found, so a failed lookup can never
            // leave one or two of the three fields pointing at a new selection while the others
            // hold old ones.
            this.temperamentName = tempName;
            this.instrumentName = instName;
            this.tuningName = tuningName;
            // A fresh table is made for every application. It is filled by the visitor, then
            // sorted, then handed to TemperamentTable.initialize; nothing from a previous tuning's
            // table is carried over by this method.
            TemperamentTable table = new TemperamentTable();
            // concert pitch?
            if (node.getReferenceHz(false) > 0D) {
                // The node is queried with false for the test and with true for the value that is
                // written; what that flag selects lies inside TuningNode. Only a positive
                // reference is written, so a tuning without one leaves the global reference
                // frequency as it was, in line with the template's description of the Reference
                // element.
                prefs.setDouble(new DspParams.ParamKey("ref_freq", 0), node.getReferenceHz(true));
            }

            // transposition?
            int trans = node.getTransposition();
            // The transposition is written into the second slot of the ref_freq parameter only
            // when it is above -120, so -120 and anything lower act as a marker for no value,
            // leaving the global transposition untouched. For example a tuning returning -1 writes
            // -1, and one returning 0 writes 0.
            if (trans > -120) {
                prefs.setInt(new DspParams.ParamKey("ref_freq", 1), trans);
            }
            // now what about those notes?
            node.visitNotes(new FrequencyMapper(table));
            // Sorting runs only after every note has been added by the visitor and before the
            // table is installed, so the table handed on is always in sorted order regardless of
            // the order notes appear in the XML, such as the descending string order used for
            // banjo tunings.
            table.sortNotes();
            // The node's enabled flag is passed on together with the table, so the decision
            // whether the table is active comes from the tuning itself.
            TemperamentTable.initialize(prefs, table, node.isEnabled());
        } else {
            // Records whether a full selection was active before the names are cleared; this
            // decides below whether transposition is reset. A miss while nothing was selected
            // therefore leaves the transposition parameter as it is.
            boolean wasLoaded = (this.temperamentName != null) && (this.instrumentName != null) && (this.tuningName != null);
            this.temperamentName = null;
            this.instrumentName = null;
            this.tuningName = null;
            // the transposition is reset only when a tuning had been active
            if (wasLoaded) {
                // Writes 0 into the transposition slot of ref_freq, only after a previously active
                // tuning has been dropped. Repeated misses with nothing selected never reach this
                // write, so a transposition set elsewhere survives them.
                prefs.setInt(new DspParams.ParamKey("ref_freq", 1), 0);
            }
            // A null table with a false enabled flag is passed for the no-tuning case, so this
            // call never hands the previous tuning's table on again.
            TemperamentTable.initialize(prefs, null, false);
        }
        // The listener runs last, after the names, parameters and table have all been updated, so
        // whatever it reads reflects the final state of this call.
        if (changeListener != null) {
            changeListener.run();
        }
    }

    // the WRITE_EXTERNAL_STORAGE grant is only checked from API 23 up to API 28
    private static boolean hasStoragePermission() {
        // A false result switches off every external load: loadDefaults skips migration, template
        // writing and merging, and loadFile returns false, so only the built-in tree is used. For
        // example on API 26 without the grant this returns false, while on API 30 it returns true
        // without any check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                App.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Replaces any previous instance and rebuilds the tree from scratch, including all file work
     * in loadDefaults. registerPreferences still has to be called on the new instance before it
     * reacts to temperament changes.
     */
    public static void init(DspParams prefs) {
        instance = new InstrumentLoader(prefs);
    }

    /**
     * Returns the instrument tree: the built-in XML is parsed first, then, for pro users with
     * storage permission, external XML is merged into the same tree. The two stages have separate
     * catch blocks, so a failure in the external stage still returns the built-in tree, together
     * with anything merged before the failure.
     */
    private CategoryNode loadDefaults() {

        // Root that receives the built-in definitions and then every external merge; the same
        // object is returned at the end and becomes the loader's tree.
        CategoryNode internalDefaults = new CategoryNode("internalDefaults ");
        try {
            // Parses the embedded definitions. Its leading XML comment describes the format,
            // covering Reference, Transpose, note lists by name, octave-less notes with cents, and
            // plain frequencies, but the parser skips comments, so only the Instrument elements
            // populate the tree. loadString catches its own parse failures and returns false, and
            // that result is not checked here.
            loadString(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- This file includes definition for some common instruments.\n" +
                            "Use it as a template to create your own.  The tunings are very\n" +
                            "flexible, and can configure, per tuning:\n" +
                            "\n" +
                            "- the reference frequency\n" +
                            "  <Reference>443</Reference>\n" +
                            "  If reference frequency is not specified, then the global reference\n" +
                            "  frequency is left unchanged.\n" +
                            "\n" +
                            "- transposition\n" +
                            "  <Transpose>-1</Transpose>\n" +
                            "  If transposition is not specified, then the global transposition is\n" +
                            "  set to zero (C->C).\n" +
                            "\n" +
                            "- Custom note lists\n" +
                            "  A custom note list can be defined on a per-tuning basis.\n" +
                            " If a custom note list is not defined, then the tuning will be\n" +
                            " fully chromatic.\n" +
                            "  Each note in the note list can be specified in several ways:\n" +
                            "\n" +
                            "    - Example 1: A note list defining only notes in the 2nd octave:\n" +
                            "      <Tuning name=\"Second octave\" ver=\"0.01\">\n" +
                            "\" +\n" +
                            "        <NoteElement note=\"C2\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"E2\"></NoteElement>\n" +
                            "        <NoteElement note=\"F2\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"B2\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "\n" +
                            "    - Example 2: A note list containing just the notes in a standard 6-string guitar, \n" +
                            "     with helpful labels for beginners.\n" +
                            "      <Tuning name=\"Standard 6-string\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"E2\" symbol=\"6\" superscript=\"E2\" subscript=\"82.4Hz\" ></NoteElement>\n" +
                            "        <NoteElement note=\"A2\" symbol=\"5\" superscript=\"A2\" subscript=\"110.0Hz\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\" symbol=\"4\" superscript=\"D3\" subscript=\"146.8Hz\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\" symbol=\"3\" superscript=\"G3\" subscript=\"196.0Hz\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\" symbol=\"2\" superscript=\"B3\" subscript=\"246.9Hz\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\" symbol=\"1\" superscript=\"E4\" subscript=\"329.6Hz\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "\n" +
                            "    - Example 4: A temperament can be defined throughout the entire chromatic scale by\n" +
                            "     leaving out the octave specification in the \"note\" tag:\n" +
                            "      <Tuning name=\"Young temperament\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"A\" cents=\"0\"></NoteElement>\n" +
                            "        <NoteElement note=\"B\" cents=\"2\"></NoteElement>\n" +
                            "        <NoteElement note=\"B#\" cents=\"-4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C\" cents=\"6\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#\" cents=\"-4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D\" cents=\"2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#\" cents=\"0\"></NoteElement>\n" +
                            "        <NoteElement note=\"E\" cents=\"-2\"></NoteElement>\n" +
                            "        <NoteElement note=\"F\" cents=\"4\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#\" cents=\"-6\"></NoteElement>\n" +
                            "        <NoteElement note=\"G\" cents=\"4\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#\" cents=\"-2\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "\n" +
                            "    - Example 3: Instead of note, specific frequencies can also be defined.\n" +
                            "      ( if frequency and note are combined, note will be ignored. )\n" +
                            "      <Tuning name=\"Common EQ freqencies\" ver=\"0.01\">\n" +
                            "        <NoteElement frequency=\"16.125\" symbol=\"16.1\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"31.25\" symbol=\"31.3\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"62.5\" symbol=\"62.5\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"125\" symbol=\"125\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"250\" symbol=\"250\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"500\" symbol=\"500\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"1000\" symbol=\"1k\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"2000\" symbol=\"2k\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"4000\" symbol=\"4k\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"8000\" symbol=\"8k\" superscript=\"Hz\"></NoteElement>\n" +
                            "        <NoteElement frequency=\"16000\" symbol=\"16k\" superscript=\"Hz\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "-->\n" +
                            "<DaTuner ver=\"0.04\">\n" +
                            "  <Instrument name=\"Guitar\">\n" +
                            "    <SubInstrument name=\"6-String\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"E2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Drop-D\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-A\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-C\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"C2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-D\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-D7\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-Dsus\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-E\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"E2\"></NoteElement>\n" +
                            "        <NoteElement note=\"B2\"></NoteElement>\n" +
                            "        <NoteElement note=\"E3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-Em\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"E2\"></NoteElement>\n" +
                            "        <NoteElement note=\"B2\"></NoteElement>\n" +
                            "        <NoteElement note=\"E3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-Fm7\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"F2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-G\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-G6\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open-Gm\" ver=\"0.03\">\n" +
                            "        <NoteElement note=\"D2\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "    <SubInstrument name=\"12-String\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"E2\" symbol=\"12\"></NoteElement>\n" +
                            "        <NoteElement note=\"E3\" symbol=\"11\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\" symbol=\"10\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\" symbol=\"9\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\" symbol=\"8\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\" symbol=\"7\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\" symbol=\"6\"></NoteElement>\n" +
                            "        <NoteElement note=\"G4\" symbol=\"5\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\" symbol=\"4+3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\" symbol=\"2+1\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Bass Guitar\">\n" +
                            "    <SubInstrument name=\"6-String\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                            "        <NoteElement note=\"B0\" symbol=\"6\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                            "        <NoteElement note=\"E1\" symbol=\"5\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                            "        <NoteElement note=\"A1\" symbol=\"4\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\" symbol=\"3\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\" symbol=\"2\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\" symbol=\"1\" superscript=\"C3\" subscript=\"130.81\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "    <SubInstrument name=\"5-String\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                            "        <NoteElement note=\"B0\" symbol=\"5\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                            "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                            "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "    <SubInstrument name=\"4-String\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                            "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                            "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Drop D\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                            "        <NoteElement note=\"D1\" symbol=\"4\" superscript=\"D1\" subscript=\"38.89\"></NoteElement>\n" +
                            "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Ukulele\">\n" +
                            "    <SubInstrument name=\"4-String\">\n" +
                            "      <Tuning name=\"A4-D4-F#4-B4\" ver=\"0.01\" scale=\"c\">\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                            "        <NoteElement note=\"B4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"G4-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"G3-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"D4-G3-B3-E4\" ver=\"0.01\" scale=\"c\">\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Piano\">\n" +
                            "    <SubInstrument name=\"88-Key\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\" scale=\"c\">\n" +
                            "        <NoteElement note=\"A0\"  superscript=\"1\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#0\" superscript=\"2\"></NoteElement>\n" +
                            "        <NoteElement note=\"B0\"  superscript=\"3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C1\"  superscript=\"4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#1\" superscript=\"5\"></NoteElement>\n" +
                            "        <NoteElement note=\"D1\"  superscript=\"6\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#1\" superscript=\"7\"></NoteElement>\n" +
                            "        <NoteElement note=\"E1\"  superscript=\"8\"></NoteElement>\n" +
                            "        <NoteElement note=\"F1\"  superscript=\"9\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#1\" superscript=\"10\"></NoteElement>\n" +
                            "        <NoteElement note=\"G1\"  superscript=\"11\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#1\" superscript=\"12\"></NoteElement>\n" +
                            "        <NoteElement note=\"A1\"  superscript=\"13\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#1\" superscript=\"14\"></NoteElement>\n" +
                            "        <NoteElement note=\"B1\"  superscript=\"15\"></NoteElement>\n" +
                            "        <NoteElement note=\"C2\"  superscript=\"16\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#2\" superscript=\"17\"></NoteElement>\n" +
                            "        <NoteElement note=\"D2\"  superscript=\"18\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#2\" superscript=\"19\"></NoteElement>\n" +
                            "        <NoteElement note=\"E2\"  superscript=\"20\"></NoteElement>\n" +
                            "        <NoteElement note=\"F2\"  superscript=\"21\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#2\" superscript=\"22\"></NoteElement>\n" +
                            "        <NoteElement note=\"G2\"  superscript=\"23\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#2\" superscript=\"24\"></NoteElement>\n" +
                            "        <NoteElement note=\"A2\"  superscript=\"25\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#2\" superscript=\"26\"></NoteElement>\n" +
                            "        <NoteElement note=\"B2\"  superscript=\"27\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"  superscript=\"28\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#3\" superscript=\"29\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"  superscript=\"30\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#3\" superscript=\"31\"></NoteElement>\n" +
                            "        <NoteElement note=\"E3\"  superscript=\"32\"></NoteElement>\n" +
                            "        <NoteElement note=\"F3\"  superscript=\"33\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#3\" superscript=\"34\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"  superscript=\"35\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#3\" superscript=\"36\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"  superscript=\"37\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#3\" superscript=\"38\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"  superscript=\"39\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"  superscript=\"40\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#4\" superscript=\"41\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"  superscript=\"42\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#4\" superscript=\"43\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"  superscript=\"44\"></NoteElement>\n" +
                            "        <NoteElement note=\"F4\"  superscript=\"45\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#4\" superscript=\"46\"></NoteElement>\n" +
                            "        <NoteElement note=\"G4\"  superscript=\"47\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#4\" superscript=\"48\"></NoteElement>\n" +
                            "        <NoteElement note=\"A4\"  superscript=\"49\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#4\" superscript=\"50\"></NoteElement>\n" +
                            "        <NoteElement note=\"B4\"  superscript=\"51\"></NoteElement>\n" +
                            "        <NoteElement note=\"C5\"  superscript=\"52\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#5\" superscript=\"53\"></NoteElement>\n" +
                            "        <NoteElement note=\"D5\"  superscript=\"54\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#5\" superscript=\"55\"></NoteElement>\n" +
                            "        <NoteElement note=\"E5\"  superscript=\"56\"></NoteElement>\n" +
                            "        <NoteElement note=\"F5\"  superscript=\"57\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#5\" superscript=\"58\"></NoteElement>\n" +
                            "        <NoteElement note=\"G5\"  superscript=\"59\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#5\" superscript=\"60\"></NoteElement>\n" +
                            "        <NoteElement note=\"A5\"  superscript=\"61\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#5\" superscript=\"62\"></NoteElement>\n" +
                            "        <NoteElement note=\"B5\"  superscript=\"63\"></NoteElement>\n" +
                            "        <NoteElement note=\"C6\"  superscript=\"64\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#6\" superscript=\"65\"></NoteElement>\n" +
                            "        <NoteElement note=\"D6\"  superscript=\"66\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#6\" superscript=\"67\"></NoteElement>\n" +
                            "        <NoteElement note=\"E6\"  superscript=\"68\"></NoteElement>\n" +
                            "        <NoteElement note=\"F6\"  superscript=\"69\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#6\" superscript=\"70\"></NoteElement>\n" +
                            "        <NoteElement note=\"G6\"  superscript=\"71\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#6\" superscript=\"72\"></NoteElement>\n" +
                            "        <NoteElement note=\"A6\"  superscript=\"73\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#6\" superscript=\"74\"></NoteElement>\n" +
                            "        <NoteElement note=\"B6\"  superscript=\"75\"></NoteElement>\n" +
                            "        <NoteElement note=\"C7\"  superscript=\"76\"></NoteElement>\n" +
                            "        <NoteElement note=\"C#7\" superscript=\"77\"></NoteElement>\n" +
                            "        <NoteElement note=\"D7\"  superscript=\"78\"></NoteElement>\n" +
                            "        <NoteElement note=\"D#7\" superscript=\"79\"></NoteElement>\n" +
                            "        <NoteElement note=\"E7\"  superscript=\"80\"></NoteElement>\n" +
                            "        <NoteElement note=\"F7\"  superscript=\"81\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#7\" superscript=\"82\"></NoteElement>\n" +
                            "        <NoteElement note=\"G7\"  superscript=\"83\"></NoteElement>\n" +
                            "        <NoteElement note=\"G#7\" superscript=\"84\"></NoteElement>\n" +
                            "        <NoteElement note=\"A7\"  superscript=\"85\"></NoteElement>\n" +
                            "        <NoteElement note=\"A#7\" superscript=\"86\"></NoteElement>\n" +
                            "        <NoteElement note=\"B7\"  superscript=\"87\"></NoteElement>\n" +
                            "        <NoteElement note=\"C8\"  superscript=\"88\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "    </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Violin\">\n" +
                            "   <SubInstrument name=\"4 String Violin\">\n" +
                            "    <Tuning name=\"4 String Standard\" ver=\"0.01\">\n" +
                            "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                            "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                            "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                            "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                            "    </Tuning>\n" +
                            "   </SubInstrument>\n" +
                            "   <SubInstrument name=\"5 String Violin\">\n" +
                            "    <Tuning name=\"5 String Standard\" ver=\"0.01\">\n" +
                            "     <NoteElement note=\"C3\" symbol=\"C\" subscript=\"3\"></NoteElement>\n" +
                            "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                            "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                            "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                            "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                            "    </Tuning>\n" +
                            "   </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Banjo\">\n" +
                            "    <SubInstrument name=\"4-String\">\n" +
                            "      <Tuning name=\"Tenor C3 G3 D4 A4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Irish Tenor G2 D3 A3 E4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G2\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Plectrum C3 G3 B3 D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "   </SubInstrument>\n" +
                            "    <SubInstrument name=\"5-String\">\n" +
                            "      <Tuning name=\"G G4-D3-G3-B3-D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"C G4-C3-G3-B3-D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"B3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"D A4-D3-F#3-A3-D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                            "        <NoteElement note=\"A3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Double C G4-C3-G3-C4-D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open C G4-C3-G3-C4-E4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open Cm G4-C3-G3-C4-Eb4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"C3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"C4\"></NoteElement>\n" +
                            "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "      <Tuning name=\"Open Gm G4-D3-G3-Bb3-D4\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D3\"></NoteElement>\n" +
                            "        <NoteElement note=\"G3\"></NoteElement>\n" +
                            "        <NoteElement note=\"Bb3\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "   </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "  <Instrument name=\"Mandolin\">\n" +
                            "    <SubInstrument name=\"Mandolin\">\n" +
                            "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                            "        <NoteElement note=\"G4\"></NoteElement>\n" +
                            "        <NoteElement note=\"D4\"></NoteElement>\n" +
                            "        <NoteElement note=\"A4\"></NoteElement>\n" +
                            "        <NoteElement note=\"E5\"></NoteElement>\n" +
                            "      </Tuning>\n" +
                            "   </SubInstrument>\n" +
                            "  </Instrument>\n" +
                            "</DaTuner>\n",
                    internalDefaults);
        } catch (Exception e) {
            // Reached only for exceptions raised outside loadString's own handler, since parse
            // errors are already caught and logged there. Either way the tree may be empty or
            // partial, and loading still moves on to the external stage.
            AppLog.warning("", "Exception in doInstrumentListsInit()");
        }
        try {
            // Both checks gate all external work together. A non-pro user or a missing permission
            // skips migration, template creation and merging alike, so the returned tree then
            // holds only the built-in definitions.
            if (AppPreferences.isPro() && hasStoragePermission()) {
                App app = App.getInstance();
                // Without an application instance none of the MediaStore or file operations below
                // can run, so the whole external stage is skipped and the built-in tree is
                // returned.
                if (app != null) {
                    // Can become true only in the branch below API 29, so on API 29 and up the
                    // migration block never runs from here.
                    boolean migrationNeeded = false;
                    // Path of the default file in the legacy folder at the root of external
                    // storage; its existence is one of the two conditions for migration.
                    final File oldDefaultFile = new File(new File(Environment.getExternalStorageDirectory(), "DaTuner"), "datuner_default_instruments.xml");
                    // Set only below API 29; the API 29 branch later in this method works with the
                    // MediaStore URI and leaves this null.
                    File downloadFile = null;
                    // Set only on API 29 and up, by looking the default file up in the downloads
                    // collection; null means no such entry was found.
                    Uri qDownloadFile = null;
                    // On API 29 and up the default file is found through MediaStore by display
                    // name; below that a File path inside the download folder is built and checked
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // check for it in external downloads dir
                        qDownloadFile = MediaStoreUtils.findDownloadUri(app, "datuner_default_instruments.xml");
                    } else {
                        // check for it in the download folder on external storage
                        File defaultDir = new File(Environment.getExternalStorageDirectory(), MediaStoreUtils.RELATIVE_DOWNLOAD_PATH);
                        // Target location of the default file below API 29, inside the download
                        // folder on external storage; it is both the migration destination and the
                        // file the later branch writes and compares against.
                        downloadFile = new File(defaultDir, "datuner_default_instruments.xml");
                        // Migration is needed exactly when the default file is absent from the
                        // download folder but present in the legacy folder. For example, an
                        // install that has only the legacy folder populated gives true; once the
                        // default has been moved, later starts give false.
                        migrationNeeded = !downloadFile.exists() && oldDefaultFile.exists();
                    }
                    if (migrationNeeded) {
                        // before doing any imports, move old data from /DaTuner to the download folder
                        try {
                            // Collects every XML file that parses, paired with its own tree, so
                            // the loop below can move or copy the files. The trees themselves are
                            // not merged here; merging happens in the per-API branches that
                            // follow.
                            List<Pair<File, CategoryNode>> xmlList = new ArrayList<>();
                            // Both common spellings of the download folder are scanned, each to
                            // two levels below, so files sitting in either one are carried along
                            // by the migration.
                            loadDirectory(new File(Environment.getExternalStorageDirectory(), "Download").getPath(), xmlList, 2);
                            loadDirectory(new File(Environment.getExternalStorageDirectory(), "Downloads").getPath(), xmlList, 2);
                            final File oldDir = new File(Environment.getExternalStorageDirectory(), "DaTuner");
                            // The legacy folder is scanned last, which places its files, including
                            // the old default, after those from the download folders in the list.
                            loadDirectory(oldDir.getPath(), xmlList, 2);
                            // Path used to recognise the legacy default file in the list; the
                            // comparison below ignores case, so a differently cased path still
                            // counts as the default.
                            final String defaultName = new File(oldDir, "datuner_default_instruments.xml").getPath();
                            for (int i = 0; xmlList.size() > i; i++) {
                                // Only the file is used in this loop; its parsed tree is ignored
                                // here.
                                final File f = xmlList.get(i).first;
                                // Marks the one file that is moved rather than copied and keeps
                                // its own name; all other files are treated as additional user
                                // definitions.
                                boolean isDefault = f.getPath().equalsIgnoreCase(defaultName);
                                String thisName = f.getName();
                                // Only non-default files are renamed. For example bass.xml becomes
                                // a random UUID, an underscore and bass.xml, so files with the
                                // same name coming from different folders don't collide in the
                                // single target folder.
                                if (!isDefault) {
                                    // if it's not the default one, prepend uuid to name to avoid conflict
                                    thisName = String.format("%s_%s", UUID.randomUUID().toString(), thisName);
                                }
                                // On API 29 and up the default file is moved and the others are
                                // saved as copies through MediaStore; below that, plain File
                                // operations into the download folder do the same job.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (isDefault) {
                                        MediaStoreUtils.moveToDownloads(app, f, thisName);
                                    } else {
                                        MediaStoreUtils.saveToDownloads(app, f, thisName);
                                    }
                                } else {
                                    // Target folder for migrated files below API 29, the same
                                    // download folder where the default file is expected
                                    // afterwards.
                                    File targetDir = new File(Environment.getExternalStorageDirectory(), MediaStoreUtils.RELATIVE_DOWNLOAD_PATH);
                                    File targetFile = new File(targetDir, thisName);
                                    // Created when missing because renameTo and copyFile both need
                                    // the parent folder to exist; the result of mkdirs is not
                                    // checked.
                                    if (!targetDir.exists()) {
                                        targetDir.mkdirs();
                                    }
                                    if (isDefault) {
                                        // The default file is moved, not copied, after which the
                                        // legacy folder is deleted. File.delete removes only an
                                        // empty directory, so the legacy folder stays in place
                                        // when it still holds other files, such as the ones copied
                                        // below.
                                        f.renameTo(targetFile);
                                        oldDir.delete();
                                    } else {
                                        // Non-default files are copied, so their originals remain
                                        // in the download folders or the legacy folder.
                                        FileUtils.copyFile(f, targetFile);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception ends the rest of the loop; files already moved or
                            // copied stay where they are, and loading continues with the steps
                            // below as if migration had finished.
                            AppLog.warning("","Could not migrate old data.");
                        }
                    }
                    // From here on the two API ranges diverge: API 29 and up ensures a template
                    // exists in downloads and loads only the file whose URI is stored in the
                    // instrument parameter; below that, the template is written or refreshed and
                    // the whole download folder is scanned and merged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // make sure default file exists
                        if (qDownloadFile == null) {
                            // Looked up again only when the first lookup found nothing. The lookup
                            // always precedes the write, so an existing copy, which may have been
                            // edited, is never overwritten on this path.
                            qDownloadFile = MediaStoreUtils.findDownloadUri(app, "datuner_default_instruments.xml");
                        }
                        if (qDownloadFile == null) {
                            // Writes the same XML as the built-in string, encoded with the
                            // platform default charset, under the default file name into the
                            // downloads collection. It runs only when no such entry exists; unlike
                            // the path below API 29, this path never rewrites an older copy.
                            MediaStoreUtils.saveBytesToDownloads(app, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- This file includes definition for some common instruments.\n" +
                                    "Use it as a template to create your own.  The tunings are very\n" +
                                    "flexible, and can configure, per tuning:\n" +
                                    "\n" +
                                    "- the reference frequency\n" +
                                    "  <Reference>443</Reference>\n" +
                                    "  If reference frequency is not specified, then the global reference\n" +
                                    "  frequency is left unchanged.\n" +
                                    "\n" +
                                    "- transposition\n" +
                                    "  <Transpose>-1</Transpose>\n" +
                                    "  If transposition is not specified, then the global transposition is\n" +
                                    "  set to zero (C->C).\n" +
                                    "\n" +
                                    "- Custom note lists\n" +
                                    "  A custom note list can be defined on a per-tuning basis.\n" +
                                    " If a custom note list is not defined, then the tuning will be\n" +
                                    " fully chromatic.\n" +
                                    "  Each note in the note list can be specified in several ways:\n" +
                                    "\n" +
                                    "    - Example 1: A note list defining only notes in the 2nd octave:\n" +
                                    "      <Tuning name=\"Second octave\" ver=\"0.01\">\n" +
                                    "\" +\n" +
                                    "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 2: A note list containing just the notes in a standard 6-string guitar, \n" +
                                    "     with helpful labels for beginners.\n" +
                                    "      <Tuning name=\"Standard 6-string\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"E2\" symbol=\"6\" superscript=\"E2\" subscript=\"82.4Hz\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\" symbol=\"5\" superscript=\"A2\" subscript=\"110.0Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\" symbol=\"4\" superscript=\"D3\" subscript=\"146.8Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\" symbol=\"3\" superscript=\"G3\" subscript=\"196.0Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\" symbol=\"2\" superscript=\"B3\" subscript=\"246.9Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\" symbol=\"1\" superscript=\"E4\" subscript=\"329.6Hz\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 4: A temperament can be defined throughout the entire chromatic scale by\n" +
                                    "     leaving out the octave specification in the \"note\" tag:\n" +
                                    "      <Tuning name=\"Young temperament\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"A\" cents=\"0\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B\" cents=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B#\" cents=\"-4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C\" cents=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#\" cents=\"-4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D\" cents=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#\" cents=\"0\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E\" cents=\"-2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F\" cents=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#\" cents=\"-6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G\" cents=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#\" cents=\"-2\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 3: Instead of note, specific frequencies can also be defined.\n" +
                                    "      ( if frequency and note are combined, note will be ignored. )\n" +
                                    "      <Tuning name=\"Common EQ freqencies\" ver=\"0.01\">\n" +
                                    "        <NoteElement frequency=\"16.125\" symbol=\"16.1\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"31.25\" symbol=\"31.3\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"62.5\" symbol=\"62.5\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"125\" symbol=\"125\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"250\" symbol=\"250\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"500\" symbol=\"500\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"1000\" symbol=\"1k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"2000\" symbol=\"2k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"4000\" symbol=\"4k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"8000\" symbol=\"8k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"16000\" symbol=\"16k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "-->\n" +
                                    "<DaTuner ver=\"0.04\">\n" +
                                    "  <Instrument name=\"Guitar\">\n" +
                                    "    <SubInstrument name=\"6-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Drop-D\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-A\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-C\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-D\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-D7\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Dsus\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-E\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Em\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Fm7\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-G\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-G6\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Gm\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"12-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"E2\" symbol=\"12\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\" symbol=\"11\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\" symbol=\"10\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\" symbol=\"9\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\" symbol=\"8\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\" symbol=\"7\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\" symbol=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G4\" symbol=\"5\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\" symbol=\"4+3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\" symbol=\"2+1\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Bass Guitar\">\n" +
                                    "    <SubInstrument name=\"6-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"B0\" symbol=\"6\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"5\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"4\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"3\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"2\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\" symbol=\"1\" superscript=\"C3\" subscript=\"130.81\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"5-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"B0\" symbol=\"5\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Drop D\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"D1\" symbol=\"4\" superscript=\"D1\" subscript=\"38.89\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Ukulele\">\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"A4-D4-F#4-B4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"G4-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"G3-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"D4-G3-B3-E4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Piano\">\n" +
                                    "    <SubInstrument name=\"88-Key\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"A0\"  superscript=\"1\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#0\" superscript=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B0\"  superscript=\"3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C1\"  superscript=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#1\" superscript=\"5\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D1\"  superscript=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#1\" superscript=\"7\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\"  superscript=\"8\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F1\"  superscript=\"9\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#1\" superscript=\"10\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G1\"  superscript=\"11\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#1\" superscript=\"12\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\"  superscript=\"13\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#1\" superscript=\"14\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B1\"  superscript=\"15\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C2\"  superscript=\"16\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#2\" superscript=\"17\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\"  superscript=\"18\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#2\" superscript=\"19\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E2\"  superscript=\"20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F2\"  superscript=\"21\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#2\" superscript=\"22\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"  superscript=\"23\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\" superscript=\"24\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"  superscript=\"25\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#2\" superscript=\"26\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"  superscript=\"27\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"  superscript=\"28\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#3\" superscript=\"29\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"  superscript=\"30\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#3\" superscript=\"31\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"  superscript=\"32\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F3\"  superscript=\"33\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\" superscript=\"34\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"  superscript=\"35\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\" superscript=\"36\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"  superscript=\"37\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#3\" superscript=\"38\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"  superscript=\"39\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"  superscript=\"40\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#4\" superscript=\"41\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"  superscript=\"42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#4\" superscript=\"43\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"  superscript=\"44\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F4\"  superscript=\"45\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\" superscript=\"46\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G4\"  superscript=\"47\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#4\" superscript=\"48\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"  superscript=\"49\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#4\" superscript=\"50\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B4\"  superscript=\"51\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C5\"  superscript=\"52\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#5\" superscript=\"53\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D5\"  superscript=\"54\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#5\" superscript=\"55\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E5\"  superscript=\"56\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F5\"  superscript=\"57\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#5\" superscript=\"58\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G5\"  superscript=\"59\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#5\" superscript=\"60\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A5\"  superscript=\"61\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#5\" superscript=\"62\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B5\"  superscript=\"63\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C6\"  superscript=\"64\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#6\" superscript=\"65\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D6\"  superscript=\"66\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#6\" superscript=\"67\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E6\"  superscript=\"68\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F6\"  superscript=\"69\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#6\" superscript=\"70\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G6\"  superscript=\"71\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#6\" superscript=\"72\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A6\"  superscript=\"73\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#6\" superscript=\"74\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B6\"  superscript=\"75\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C7\"  superscript=\"76\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#7\" superscript=\"77\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D7\"  superscript=\"78\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#7\" superscript=\"79\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E7\"  superscript=\"80\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F7\"  superscript=\"81\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#7\" superscript=\"82\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G7\"  superscript=\"83\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#7\" superscript=\"84\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A7\"  superscript=\"85\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#7\" superscript=\"86\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B7\"  superscript=\"87\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C8\"  superscript=\"88\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Violin\">\n" +
                                    "   <SubInstrument name=\"4 String Violin\">\n" +
                                    "    <Tuning name=\"4 String Standard\" ver=\"0.01\">\n" +
                                    "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                    "    </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "   <SubInstrument name=\"5 String Violin\">\n" +
                                    "    <Tuning name=\"5 String Standard\" ver=\"0.01\">\n" +
                                    "     <NoteElement note=\"C3\" symbol=\"C\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                    "    </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Banjo\">\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"Tenor C3 G3 D4 A4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Irish Tenor G2 D3 A3 E4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Plectrum C3 G3 B3 D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "    <SubInstrument name=\"5-String\">\n" +
                                    "      <Tuning name=\"G G4-D3-G3-B3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"C G4-C3-G3-B3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"D A4-D3-F#3-A3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Double C G4-C3-G3-C4-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open C G4-C3-G3-C4-E4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open Cm G4-C3-G3-C4-Eb4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open Gm G4-D3-G3-Bb3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"Bb3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Mandolin\">\n" +
                                    "    <SubInstrument name=\"Mandolin\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E5\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "</DaTuner>\n")
                                    .getBytes(), "datuner_default_instruments.xml");
                        }
                        // On API 29 and up the external source is the single document whose URI is
                        // stored as a string at index 0 of the instrument parameter; the template
                        // written above is read only if that URI happens to point to it.
                        String instrumentStr = null;
                        // A missing parameter leaves the string null, which skips the external
                        // load entirely.
                        DspParams.Param instrumentParam = prefs.find("instrument", 0);
                        if (instrumentParam != null) {
                            instrumentStr = instrumentParam.getStringValue();
                        }
                        // Null or empty both mean no user file is selected, leaving only the
                        // built-in definitions in the tree.
                        if ((instrumentStr != null) && !instrumentStr.isEmpty()) {
                            // The stored string is parsed as a content URI; whether it still
                            // resolves is found out only when the stream is opened.
                            Uri instUri = Uri.parse(instrumentStr);
                            InputStream f = null;
                            try {
                                // make sure file still exists and is readable
                                f = MediaStoreUtils.openUriStream(app, instUri);
                                // Parsed into a separate tree first, so a parse failure throws
                                // before anything reaches the built-in tree and leaves it
                                // unchanged.
                                CategoryNode externalInstruments = new CategoryNode();
                                // Throws IllegalStateException on malformed XML or a wrong root
                                // element; the catch below logs it and the merge is skipped.
                                loadStream(f, externalInstruments);
                                // Merges the parsed definitions into the built-in tree; only the
                                // merged tree is returned, and the separate tree is dropped
                                // afterwards.
                                internalDefaults.mergeFrom(externalInstruments);
                                AppLog.info("", "New kids from external load = " + (externalInstruments.countNodes() - internalDefaults.countNodes()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Logs the URI together with the exception message; the tree
                                // returned is then the built-in one with nothing from this file.
                                AppLog.warning("", String.format("Could not load %s: %s", instUri, e.getMessage()));
                            } finally {
                                // The stream is closed in finally whether parsing succeeded or
                                // not; a null stream means opening failed, so there is nothing to
                                // close.
                                if (null != f) {
                                    try {
                                        f.close();
                                    } catch (Exception e) {
                                        // A failure while closing is only printed and doesn't
                                        // affect the tree already built.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // older api <29, handle old external storage
                        File d = downloadFile.getParentFile();
                        // The parent folder is created when missing so that writeFile can create
                        // the default file inside it; the result of mkdirs is not checked.
                        if (!d.exists()) {
                            d.mkdirs();
                        }
                        // Written only when absent; an existing copy may instead be refreshed by
                        // the comparison loop below, when it is older or smaller than the built-in
                        // definitions.
                        if (!downloadFile.exists()) {
                            // Writes the same XML as the built-in string, encoded with the
                            // platform default charset, so the download folder holds a template
                            // with every built-in instrument and the format notes.
                            FileUtils.writeFile(downloadFile, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                    "<!-- This file includes definition for some common instruments.\n" +
                                    "Use it as a template to create your own.  The tunings are very\n" +
                                    "flexible, and can configure, per tuning:\n" +
                                    "\n" +
                                    "- the reference frequency\n" +
                                    "  <Reference>443</Reference>\n" +
                                    "  If reference frequency is not specified, then the global reference\n" +
                                    "  frequency is left unchanged.\n" +
                                    "\n" +
                                    "- transposition\n" +
                                    "  <Transpose>-1</Transpose>\n" +
                                    "  If transposition is not specified, then the global transposition is\n" +
                                    "  set to zero (C->C).\n" +
                                    "\n" +
                                    "- Custom note lists\n" +
                                    "  A custom note list can be defined on a per-tuning basis.\n" +
                                    " If a custom note list is not defined, then the tuning will be\n" +
                                    " fully chromatic.\n" +
                                    "  Each note in the note list can be specified in several ways:\n" +
                                    "\n" +
                                    "    - Example 1: A note list defining only notes in the 2nd octave:\n" +
                                    "      <Tuning name=\"Second octave\" ver=\"0.01\">\n" +
                                    "\" +\n" +
                                    "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 2: A note list containing just the notes in a standard 6-string guitar, \n" +
                                    "     with helpful labels for beginners.\n" +
                                    "      <Tuning name=\"Standard 6-string\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"E2\" symbol=\"6\" superscript=\"E2\" subscript=\"82.4Hz\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\" symbol=\"5\" superscript=\"A2\" subscript=\"110.0Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\" symbol=\"4\" superscript=\"D3\" subscript=\"146.8Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\" symbol=\"3\" superscript=\"G3\" subscript=\"196.0Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\" symbol=\"2\" superscript=\"B3\" subscript=\"246.9Hz\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\" symbol=\"1\" superscript=\"E4\" subscript=\"329.6Hz\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 4: A temperament can be defined throughout the entire chromatic scale by\n" +
                                    "     leaving out the octave specification in the \"note\" tag:\n" +
                                    "      <Tuning name=\"Young temperament\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"A\" cents=\"0\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B\" cents=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B#\" cents=\"-4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C\" cents=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#\" cents=\"-4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D\" cents=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#\" cents=\"0\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E\" cents=\"-2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F\" cents=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#\" cents=\"-6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G\" cents=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#\" cents=\"-2\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "\n" +
                                    "    - Example 3: Instead of note, specific frequencies can also be defined.\n" +
                                    "      ( if frequency and note are combined, note will be ignored. )\n" +
                                    "      <Tuning name=\"Common EQ freqencies\" ver=\"0.01\">\n" +
                                    "        <NoteElement frequency=\"16.125\" symbol=\"16.1\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"31.25\" symbol=\"31.3\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"62.5\" symbol=\"62.5\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"125\" symbol=\"125\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"250\" symbol=\"250\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"500\" symbol=\"500\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"1000\" symbol=\"1k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"2000\" symbol=\"2k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"4000\" symbol=\"4k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"8000\" symbol=\"8k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "        <NoteElement frequency=\"16000\" symbol=\"16k\" superscript=\"Hz\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "-->\n" +
                                    "<DaTuner ver=\"0.04\">\n" +
                                    "  <Instrument name=\"Guitar\">\n" +
                                    "    <SubInstrument name=\"6-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Drop-D\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-A\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-C\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-D\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-D7\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Dsus\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-E\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Em\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Fm7\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-G\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-G6\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open-Gm\" ver=\"0.03\">\n" +
                                    "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"12-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"E2\" symbol=\"12\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\" symbol=\"11\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\" symbol=\"10\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\" symbol=\"9\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\" symbol=\"8\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\" symbol=\"7\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\" symbol=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G4\" symbol=\"5\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\" symbol=\"4+3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\" symbol=\"2+1\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Bass Guitar\">\n" +
                                    "    <SubInstrument name=\"6-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"B0\" symbol=\"6\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"5\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"4\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"3\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"2\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\" symbol=\"1\" superscript=\"C3\" subscript=\"130.81\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"5-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"B0\" symbol=\"5\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Drop D\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                    "        <NoteElement note=\"D1\" symbol=\"4\" superscript=\"D1\" subscript=\"38.89\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Ukulele\">\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"A4-D4-F#4-B4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"G4-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"G3-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"D4-G3-B3-E4\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Piano\">\n" +
                                    "    <SubInstrument name=\"88-Key\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\" scale=\"c\">\n" +
                                    "        <NoteElement note=\"A0\"  superscript=\"1\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#0\" superscript=\"2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B0\"  superscript=\"3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C1\"  superscript=\"4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#1\" superscript=\"5\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D1\"  superscript=\"6\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#1\" superscript=\"7\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E1\"  superscript=\"8\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F1\"  superscript=\"9\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#1\" superscript=\"10\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G1\"  superscript=\"11\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#1\" superscript=\"12\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A1\"  superscript=\"13\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#1\" superscript=\"14\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B1\"  superscript=\"15\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C2\"  superscript=\"16\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#2\" superscript=\"17\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D2\"  superscript=\"18\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#2\" superscript=\"19\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E2\"  superscript=\"20\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F2\"  superscript=\"21\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#2\" superscript=\"22\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G2\"  superscript=\"23\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#2\" superscript=\"24\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A2\"  superscript=\"25\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#2\" superscript=\"26\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B2\"  superscript=\"27\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"  superscript=\"28\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#3\" superscript=\"29\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"  superscript=\"30\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#3\" superscript=\"31\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E3\"  superscript=\"32\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F3\"  superscript=\"33\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\" superscript=\"34\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"  superscript=\"35\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#3\" superscript=\"36\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"  superscript=\"37\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#3\" superscript=\"38\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"  superscript=\"39\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"  superscript=\"40\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#4\" superscript=\"41\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"  superscript=\"42\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#4\" superscript=\"43\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"  superscript=\"44\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F4\"  superscript=\"45\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\" superscript=\"46\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G4\"  superscript=\"47\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#4\" superscript=\"48\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"  superscript=\"49\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#4\" superscript=\"50\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B4\"  superscript=\"51\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C5\"  superscript=\"52\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#5\" superscript=\"53\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D5\"  superscript=\"54\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#5\" superscript=\"55\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E5\"  superscript=\"56\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F5\"  superscript=\"57\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#5\" superscript=\"58\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G5\"  superscript=\"59\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#5\" superscript=\"60\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A5\"  superscript=\"61\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#5\" superscript=\"62\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B5\"  superscript=\"63\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C6\"  superscript=\"64\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#6\" superscript=\"65\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D6\"  superscript=\"66\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#6\" superscript=\"67\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E6\"  superscript=\"68\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F6\"  superscript=\"69\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#6\" superscript=\"70\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G6\"  superscript=\"71\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#6\" superscript=\"72\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A6\"  superscript=\"73\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#6\" superscript=\"74\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B6\"  superscript=\"75\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C7\"  superscript=\"76\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C#7\" superscript=\"77\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D7\"  superscript=\"78\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D#7\" superscript=\"79\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E7\"  superscript=\"80\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F7\"  superscript=\"81\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#7\" superscript=\"82\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G7\"  superscript=\"83\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G#7\" superscript=\"84\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A7\"  superscript=\"85\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A#7\" superscript=\"86\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B7\"  superscript=\"87\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C8\"  superscript=\"88\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "    </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Violin\">\n" +
                                    "   <SubInstrument name=\"4 String Violin\">\n" +
                                    "    <Tuning name=\"4 String Standard\" ver=\"0.01\">\n" +
                                    "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                    "    </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "   <SubInstrument name=\"5 String Violin\">\n" +
                                    "    <Tuning name=\"5 String Standard\" ver=\"0.01\">\n" +
                                    "     <NoteElement note=\"C3\" symbol=\"C\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                    "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                    "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                    "    </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Banjo\">\n" +
                                    "    <SubInstrument name=\"4-String\">\n" +
                                    "      <Tuning name=\"Tenor C3 G3 D4 A4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Irish Tenor G2 D3 A3 E4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Plectrum C3 G3 B3 D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "    <SubInstrument name=\"5-String\">\n" +
                                    "      <Tuning name=\"G G4-D3-G3-B3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"C G4-C3-G3-B3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"D A4-D3-F#3-A3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Double C G4-C3-G3-C4-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open C G4-C3-G3-C4-E4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open Cm G4-C3-G3-C4-Eb4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "      <Tuning name=\"Open Gm G4-D3-G3-Bb3-D4\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"Bb3\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "  <Instrument name=\"Mandolin\">\n" +
                                    "    <SubInstrument name=\"Mandolin\">\n" +
                                    "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                    "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                    "        <NoteElement note=\"E5\"></NoteElement>\n" +
                                    "      </Tuning>\n" +
                                    "   </SubInstrument>\n" +
                                    "  </Instrument>\n" +
                                    "</DaTuner>\n").getBytes());
                        }
                        // Collects the XML files found in the download folder together with their
                        // parsed trees, including the default file written above.
                        List<Pair<File, CategoryNode>> xmlList = new ArrayList<>();
                        // load files immediately in the default dir and go 2 levels deep (3 total)
                        loadDirectory(d.getPath(), xmlList, 2);
                        // Node count of the built-in tree taken before any merge. It is the
                        // baseline for deciding whether the saved default file is out of date, and
                        // since it is read once, merges done earlier in the loop don't change it.
                        int nodeCount = internalDefaults.countNodes();
                        // Files are handled in listing order; each is either used to refresh the
                        // saved default or merged into the built-in tree.
                        for (int i = 0; xmlList.size() > i; i++) {
                            // Each entry pairs a file with the tree parsed from it alone, so its
                            // node count and version can be compared before any merge.
                            final Pair<File, CategoryNode> info = xmlList.get(i);
                            final File f = info.first;
                            final CategoryNode fileNodes = info.second;
                            // The saved default file is rewritten when it has fewer nodes than the
                            // built-in tree or a lower root version. For example a copy declaring
                            // version 0.03 against a built-in 0.04 is rewritten. The rewritten
                            // file isn't merged in this run, since the built-in tree already holds
                            // the same definitions; a default file that is as large and as new is
                            // merged like any other.
                            if (f.getPath().equalsIgnoreCase(downloadFile.getPath())
                                    && (nodeCount > fileNodes.countNodes() || internalDefaults.getVersion() > fileNodes.getVersion())) {
                                // the built-in defaults are newer than the saved default file, so rewrite it
                                FileUtils.writeFile(f, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                        "<!-- This file includes definition for some common instruments.\n" +
                                        "Use it as a template to create your own.  The tunings are very\n" +
                                        "flexible, and can configure, per tuning:\n" +
                                        "\n" +
                                        "- the reference frequency\n" +
                                        "  <Reference>443</Reference>\n" +
                                        "  If reference frequency is not specified, then the global reference\n" +
                                        "  frequency is left unchanged.\n" +
                                        "\n" +
                                        "- transposition\n" +
                                        "  <Transpose>-1</Transpose>\n" +
                                        "  If transposition is not specified, then the global transposition is\n" +
                                        "  set to zero (C->C).\n" +
                                        "\n" +
                                        "- Custom note lists\n" +
                                        "  A custom note list can be defined on a per-tuning basis.\n" +
                                        " If a custom note list is not defined, then the tuning will be\n" +
                                        " fully chromatic.\n" +
                                        "  Each note in the note list can be specified in several ways:\n" +
                                        "\n" +
                                        "    - Example 1: A note list defining only notes in the 2nd octave:\n" +
                                        "      <Tuning name=\"Second octave\" ver=\"0.01\">\n" +
                                        "\" +\n" +
                                        "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "\n" +
                                        "    - Example 2: A note list containing just the notes in a standard 6-string guitar, \n" +
                                        "     with helpful labels for beginners.\n" +
                                        "      <Tuning name=\"Standard 6-string\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"E2\" symbol=\"6\" superscript=\"E2\" subscript=\"82.4Hz\" ></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\" symbol=\"5\" superscript=\"A2\" subscript=\"110.0Hz\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\" symbol=\"4\" superscript=\"D3\" subscript=\"146.8Hz\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\" symbol=\"3\" superscript=\"G3\" subscript=\"196.0Hz\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\" symbol=\"2\" superscript=\"B3\" subscript=\"246.9Hz\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\" symbol=\"1\" superscript=\"E4\" subscript=\"329.6Hz\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "\n" +
                                        "    - Example 4: A temperament can be defined throughout the entire chromatic scale by\n" +
                                        "     leaving out the octave specification in the \"note\" tag:\n" +
                                        "      <Tuning name=\"Young temperament\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"A\" cents=\"0\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B\" cents=\"2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B#\" cents=\"-4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C\" cents=\"6\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#\" cents=\"-4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D\" cents=\"2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#\" cents=\"0\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E\" cents=\"-2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F\" cents=\"4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#\" cents=\"-6\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G\" cents=\"4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#\" cents=\"-2\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "\n" +
                                        "    - Example 3: Instead of note, specific frequencies can also be defined.\n" +
                                        "      ( if frequency and note are combined, note will be ignored. )\n" +
                                        "      <Tuning name=\"Common EQ freqencies\" ver=\"0.01\">\n" +
                                        "        <NoteElement frequency=\"16.125\" symbol=\"16.1\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"31.25\" symbol=\"31.3\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"62.5\" symbol=\"62.5\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"125\" symbol=\"125\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"250\" symbol=\"250\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"500\" symbol=\"500\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"1000\" symbol=\"1k\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"2000\" symbol=\"2k\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"4000\" symbol=\"4k\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"8000\" symbol=\"8k\" superscript=\"Hz\"></NoteElement>\n" +
                                        "        <NoteElement frequency=\"16000\" symbol=\"16k\" superscript=\"Hz\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "-->\n" +
                                        "<DaTuner ver=\"0.04\">\n" +
                                        "  <Instrument name=\"Guitar\">\n" +
                                        "    <SubInstrument name=\"6-String\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Drop-D\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-A\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-C\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"C2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-D\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-D7\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-Dsus\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-E\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-Em\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"E2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-Fm7\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"F2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-G\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-G6\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open-Gm\" ver=\"0.03\">\n" +
                                        "        <NoteElement note=\"D2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "    <SubInstrument name=\"12-String\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"E2\" symbol=\"12\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E3\" symbol=\"11\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\" symbol=\"10\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\" symbol=\"9\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\" symbol=\"8\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\" symbol=\"7\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\" symbol=\"6\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G4\" symbol=\"5\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\" symbol=\"4+3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\" symbol=\"2+1\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Bass Guitar\">\n" +
                                        "    <SubInstrument name=\"6-String\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                        "        <NoteElement note=\"B0\" symbol=\"6\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                        "        <NoteElement note=\"E1\" symbol=\"5\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A1\" symbol=\"4\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\" symbol=\"3\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\" symbol=\"2\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\" symbol=\"1\" superscript=\"C3\" subscript=\"130.81\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "    <SubInstrument name=\"5-String\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                        "        <NoteElement note=\"B0\" symbol=\"5\" superscript=\"B0\" subscript=\"30.86\" ></NoteElement>\n" +
                                        "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "    <SubInstrument name=\"4-String\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                        "        <NoteElement note=\"E1\" symbol=\"4\" superscript=\"E1\" subscript=\"41.20\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Drop D\" ver=\"0.01\" symbolfont=\"sans_serif\" superscriptfont=\"sans_serif\" subscriptfont=\"sans_serif\" largenotation=\"true\">\n" +
                                        "        <NoteElement note=\"D1\" symbol=\"4\" superscript=\"D1\" subscript=\"38.89\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A1\" symbol=\"3\" superscript=\"A1\" subscript=\"55.00\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\" symbol=\"2\" superscript=\"D2\" subscript=\"73.42\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\" symbol=\"1\" superscript=\"G2\" subscript=\"98.00\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Ukulele\">\n" +
                                        "    <SubInstrument name=\"4-String\">\n" +
                                        "      <Tuning name=\"A4-D4-F#4-B4\" ver=\"0.01\" scale=\"c\">\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"G4-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"G3-C4-E4-A4\" ver=\"0.01\" scale=\"c\">\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"D4-G3-B3-E4\" ver=\"0.01\" scale=\"c\">\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Piano\">\n" +
                                        "    <SubInstrument name=\"88-Key\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\" scale=\"c\">\n" +
                                        "        <NoteElement note=\"A0\"  superscript=\"1\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#0\" superscript=\"2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B0\"  superscript=\"3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C1\"  superscript=\"4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#1\" superscript=\"5\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D1\"  superscript=\"6\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#1\" superscript=\"7\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E1\"  superscript=\"8\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F1\"  superscript=\"9\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#1\" superscript=\"10\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G1\"  superscript=\"11\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#1\" superscript=\"12\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A1\"  superscript=\"13\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#1\" superscript=\"14\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B1\"  superscript=\"15\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C2\"  superscript=\"16\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#2\" superscript=\"17\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D2\"  superscript=\"18\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#2\" superscript=\"19\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E2\"  superscript=\"20\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F2\"  superscript=\"21\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#2\" superscript=\"22\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G2\"  superscript=\"23\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#2\" superscript=\"24\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A2\"  superscript=\"25\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#2\" superscript=\"26\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B2\"  superscript=\"27\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"  superscript=\"28\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#3\" superscript=\"29\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"  superscript=\"30\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#3\" superscript=\"31\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E3\"  superscript=\"32\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F3\"  superscript=\"33\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#3\" superscript=\"34\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"  superscript=\"35\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#3\" superscript=\"36\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"  superscript=\"37\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#3\" superscript=\"38\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"  superscript=\"39\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"  superscript=\"40\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#4\" superscript=\"41\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"  superscript=\"42\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#4\" superscript=\"43\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"  superscript=\"44\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F4\"  superscript=\"45\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#4\" superscript=\"46\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G4\"  superscript=\"47\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#4\" superscript=\"48\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A4\"  superscript=\"49\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#4\" superscript=\"50\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B4\"  superscript=\"51\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C5\"  superscript=\"52\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#5\" superscript=\"53\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D5\"  superscript=\"54\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#5\" superscript=\"55\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E5\"  superscript=\"56\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F5\"  superscript=\"57\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#5\" superscript=\"58\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G5\"  superscript=\"59\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#5\" superscript=\"60\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A5\"  superscript=\"61\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#5\" superscript=\"62\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B5\"  superscript=\"63\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C6\"  superscript=\"64\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#6\" superscript=\"65\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D6\"  superscript=\"66\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#6\" superscript=\"67\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E6\"  superscript=\"68\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F6\"  superscript=\"69\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#6\" superscript=\"70\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G6\"  superscript=\"71\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#6\" superscript=\"72\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A6\"  superscript=\"73\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#6\" superscript=\"74\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B6\"  superscript=\"75\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C7\"  superscript=\"76\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C#7\" superscript=\"77\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D7\"  superscript=\"78\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D#7\" superscript=\"79\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E7\"  superscript=\"80\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F7\"  superscript=\"81\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#7\" superscript=\"82\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G7\"  superscript=\"83\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G#7\" superscript=\"84\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A7\"  superscript=\"85\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A#7\" superscript=\"86\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B7\"  superscript=\"87\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C8\"  superscript=\"88\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "    </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Violin\">\n" +
                                        "   <SubInstrument name=\"4 String Violin\">\n" +
                                        "    <Tuning name=\"4 String Standard\" ver=\"0.01\">\n" +
                                        "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                        "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                        "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                        "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                        "    </Tuning>\n" +
                                        "   </SubInstrument>\n" +
                                        "   <SubInstrument name=\"5 String Violin\">\n" +
                                        "    <Tuning name=\"5 String Standard\" ver=\"0.01\">\n" +
                                        "     <NoteElement note=\"C3\" symbol=\"C\" subscript=\"3\"></NoteElement>\n" +
                                        "     <NoteElement note=\"G3\" symbol=\"G\" subscript=\"3\"></NoteElement>\n" +
                                        "     <NoteElement note=\"D4\" symbol=\"D\" subscript=\"4\"></NoteElement>\n" +
                                        "     <NoteElement note=\"A4\" symbol=\"A\" subscript=\"4\"></NoteElement>\n" +
                                        "     <NoteElement note=\"E5\" symbol=\"E\" subscript=\"5\"></NoteElement>\n" +
                                        "    </Tuning>\n" +
                                        "   </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Banjo\">\n" +
                                        "    <SubInstrument name=\"4-String\">\n" +
                                        "      <Tuning name=\"Tenor C3 G3 D4 A4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Irish Tenor G2 D3 A3 E4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G2\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Plectrum C3 G3 B3 D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "   </SubInstrument>\n" +
                                        "    <SubInstrument name=\"5-String\">\n" +
                                        "      <Tuning name=\"G G4-D3-G3-B3-D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"C G4-C3-G3-B3-D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"B3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"D A4-D3-F#3-A3-D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Double C G4-C3-G3-C4-D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open C G4-C3-G3-C4-E4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open Cm G4-C3-G3-C4-Eb4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"C4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"F#4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "      <Tuning name=\"Open Gm G4-D3-G3-Bb3-D4\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"G3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"Bb3\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "   </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "  <Instrument name=\"Mandolin\">\n" +
                                        "    <SubInstrument name=\"Mandolin\">\n" +
                                        "      <Tuning name=\"Standard\" ver=\"0.01\">\n" +
                                        "        <NoteElement note=\"G4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"D4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"A4\"></NoteElement>\n" +
                                        "        <NoteElement note=\"E5\"></NoteElement>\n" +
                                        "      </Tuning>\n" +
                                        "   </SubInstrument>\n" +
                                        "  </Instrument>\n" +
                                        "</DaTuner>\n").getBytes());
                            } else {
                                // Merges every non-default file, and any default file that passed
                                // the freshness test, into the built-in tree; definitions with
                                // names already present join the existing branches through the
                                // name lookups in parseNodes and mergeFrom.
                                internalDefaults.mergeFrom(fileNodes);
                                // Logged count is this file's node count minus the baseline taken
                                // before the loop.
                                AppLog.info("", "New kids from external load = " + (fileNodes.countNodes() - nodeCount));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures anywhere in the external stage; definitions merged before the
            // failure stay in the returned tree, and later files are simply not loaded.
            AppLog.warning("", "Exception in doInstrumentListsInit()");
        }
        // Always returns a tree, never null, even when every stage failed; in that case it may be
        // empty.
        return internalDefaults;
    }

    /**
     * Walks three levels by name: the first argument selects a child of the root, the second a
     * sub-instrument under it, the third a tuning under that. A miss at any level returns null,
     * and applyTuning treats null as clearing the selection.
     */
    private TuningNode findTuning(String tempName, String instName, String tuningName) {
        InstrumentNode instrNode = instruments.findInstrument(tempName);
        if (instrNode != null) {
            SubinstrumentNode subInstrNode = instrNode.findSubinstrument(instName);
            if (subInstrNode != null) {
                return subInstrNode.findTuning(tuningName);
            }
        }
        return null;
    }

    /**
     * Parses an XML stream into tree, requiring the expected root element. Every failure path,
     * including a wrong root, a parse error or any other Throwable, ends in an
     * IllegalStateException, so callers must catch it or they abort. The stream is not closed
     * here.
     */
    private static void parseXml(InputStream is, CategoryNode tree) {

        try {
            // parse the XML document into a DOM tree
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded in the resulting DOM.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder parser = dbf.newDocumentBuilder();
            // Reads the entire stream into memory before any node is added to the tree, so a
            // document that fails to parse adds nothing.
            Document doc = parser.parse(is);
            // Merges adjacent text nodes beneath the root, giving the child-node walk in
            // parseNodes a consistent list of children.
            doc.getDocumentElement().normalize();
            Element downElement = doc.getDocumentElement();
            // The root tag name decides below whether this document is accepted at all.
            String tagName = downElement.getNodeName();
            AppLog.info("InstrumentLoader::getXmlFile()", "Root element of the doc is " +
                    downElement.getNodeName());
            // An exact, case-sensitive match on the root tag is required; any other root is
            // rejected without touching tree.
            if (tagName.compareTo("DaTuner") == 0) {
                // getAttribute returns an empty string when the attribute is absent, so the length
                // test is what skips the version; a document without one leaves the tree's version
                // as it was.
                String verStr = downElement.getAttribute("ver");
                if ((verStr != null) && (verStr.length() > 0)) {
                    // The parsed number is narrowed to float; for example 0.04 becomes roughly
                    // 0.04f. The version is later compared against the built-in tree's version to
                    // decide whether the saved default file is rewritten.
                    float verFlo = (float) FrequencyMath.parseNumber(verStr);
                    tree.setVersion(verFlo);
                }
                // Depth 0 makes parseNodes expect Instrument elements directly beneath the root.
                parseNodes(0, downElement, tree);
                AppLog.info("InstrumentLoader::getXmlFile()", "Done getting instruments");
            } else {
                AppLog.warning("InstrumentLoader::getXmlFile()",
                        "Root element was not DaTuner.  Quitting.");
                // Thrown inside the try, so it is caught by the Throwable clause below and
                // rewrapped in another IllegalStateException before it reaches the caller.
                throw new IllegalStateException("Root element was not DaTuner");
            }
        } catch (SAXParseException se) {
            // Logs the line and column of the parse error along with the cause and system id, then
            // rethrows wrapped.
            AppLog.warningWithException("Parsing XML",
                    "** Parsing error" + ", line " + se.getLineNumber()
                            + "col:" + se.getColumnNumber() + "cause:"
                            + se.getCause() + ", uri " + se.getSystemId()
                            + "\n", se
            );
            // A long toast shows the parse message, so a malformed file becomes visible to the
            // user as well as in the log.
            AppLog.toastLong("Parsing XML", " " + se.getMessage());
            throw new IllegalStateException(se);
        } catch (SAXException se) {
            // Unwraps the exception carried inside the SAXException, if any, so the rethrown
            // wrapper's cause is the underlying error.
            Exception e = se.getException();
            // A SAXException with no embedded exception is wrapped as it is.
            if (e == null) {
                e = se;
            }
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (Throwable t) {
            // Catches everything else, including runtime exceptions and Errors, and rewraps it so
            // callers see a single exception type.
            t.printStackTrace();
            throw new IllegalStateException(t);
        }
    }

    /**
     * Recursively adds the children of element under parent; parsed is the depth, where 0 expects
     * Instrument, 1 SubInstrument, 2 Tuning and 3 or more NoteElement. Containers are looked up by
     * name before being created, so definitions with repeated names, from one document or several,
     * end up in a single branch.
     */
    public static void parseNodes(int parsed, Element element, TreeNode parent) {

        // getChildNodes also returns text, whitespace and comment nodes; those are filtered out
        // below by node type.
        NodeList elements = element.getChildNodes();
        int total = elements.getLength();
        final String log = "InstrumentLoader::getXmlFileRecursive()";

        // Logs the raw child count, which includes non-element nodes such as whitespace text, so
        // it is larger than the number of elements parsed.
        AppLog.info(log, "Total no of children : " + total);

        String expected;
        // Picks the tag accepted at this depth. Elements with any other tag are skipped along with
        // their whole subtree.
        switch (parsed) {
            case 0:
                expected = "Instrument";
                break;
            case 1:
                expected = "SubInstrument";
                break;
            case 2:
                expected = "Tuning";
                break;
            default:
                // Any depth of 3 or more expects notes; in practice recursion stops at 3 because
                // note elements are not descended into.
                expected = "NoteElement";
        }
        // Children are visited in document order, so tree children are added in the same order as
        // in the XML.
        for (int i = 0; i < total; i++) {
            Element cur = null;
            Element child;
            Node child_;

            child_ = elements.item(i);
            // Only element nodes can match; anything else leaves child null, and shouldParse stays
            // false.
            if (child_.getNodeType() == Node.ELEMENT_NODE) {
                child = (Element) child_;
            } else {
                child = null;
            }
            boolean shouldParse = false;
            if (child != null) {
                cur = child;
                String nodeName = cur.getTagName();
                // The lower-case form lets an element match either its exact spelling or all lower
                // case; for example at depth 1 both SubInstrument and subinstrument are accepted,
                // while SUBINSTRUMENT is not.
                String nodeName_ = expected.toLowerCase(Locale.US);
                // INSTRUMENT written in capitals passes this test at every depth, in addition to
                // the tag expected at the current depth.
                if ((nodeName.compareTo(expected) == 0) || (nodeName.compareTo(nodeName_) == 0) || (nodeName.compareTo("INSTRUMENT") == 0)) {
                    shouldParse = true;
                }
            }

            if (shouldParse) {
                // Below depth 3 each matching element becomes or reuses a named container; at
                // depth 3 it becomes a note under the current tuning.
                if (parsed < 3) {
                    // A missing name attribute gives an empty string, which is then used as the
                    // lookup key and as the node's name.
                    String kidName = cur.getAttribute("name");
                    // Lookup by name makes equal names at the same level share one node; for
                    // example two files that both define Guitar put their sub-instruments under a
                    // single Guitar node.
                    TreeNode newParent = parent.findChild(kidName);
                    // A new node is created only on a miss, and its type follows from the depth.
                    if (newParent == null) {
                        switch (parsed) {
                            case 0:
                                // accept the old spelling as well
                                if (kidName.equalsIgnoreCase("Ukelele")) {
                                    kidName = "Ukulele";
                                }
                                // Instrument nodes are given the element as well as the name, so
                                // they can read further attributes from it.
                                newParent = new InstrumentNode(kidName, cur);
                                break;
                            case 1:
                                newParent = new SubinstrumentNode(kidName, cur);
                                break;
                            case 2:
                                // Tuning nodes also get the three font attributes and the
                                // large-notation flag as strings; absent attributes arrive as
                                // empty strings.
                                newParent = new TuningNode(kidName, cur,
                                        cur.getAttribute("symbolfont"),
                                        cur.getAttribute("superscriptfont"),
                                        cur.getAttribute("subscriptfont"),
                                        cur.getAttribute("largenotation"));
                                break;
                        }
                        // Added only when newly created; a reused node is already attached to this
                        // parent.
                        parent.addChild(newParent);
                    }
                    // Recursion continues into the element with the found or new node as parent,
                    // so deeper levels with repeated names merge as well.
                    parseNodes(parsed + 1, cur, newParent);
                } else {
                    // The cast relies on the parent at depth 3 being a TuningNode, which holds
                    // when the walk starts at depth 0 from a root such as parseXml uses. The note
                    // reads its own data from the element.
                    PitchNote newNote = new PitchNote(cur, (TuningNode) parent);
                    // Notes are always appended, never matched by name, so a tuning defined twice
                    // collects the notes of both definitions.
                    parent.addChild(newNote);
                }
            }
        }
    }

    /**
     * Returns null until init has run; after a second init it returns the newer instance.
     */
    public static InstrumentLoader getInstance() {
        return instance;
    }

    /**
     * Parses one file into dst and reports success. It returns true only when the pro and
     * permission checks pass, the file is non-null, and parsing succeeds; a missing file, denied
     * permission or parse error all give false, the last two after logging.
     */
    private static boolean loadFile(File file, CategoryNode dst) {

        boolean ret = false;
        // The same gate as in loadDefaults is repeated here, so a direct call can't read external
        // storage without it.
        if (AppPreferences.isPro() && hasStoragePermission() && (file != null)) {
            // make sure file still exists and is readable
            try (InputStream f = new DataInputStream(new FileInputStream(file))) {
                InstrumentLoader.loadStream(f, dst);
                // Reached only if loadStream returned without throwing, so true always means dst
                // was filled from a well-formed document with the expected root.
                ret = true;
            } catch (Exception e) {
                // Covers both failing to open the file and the IllegalStateException from
                // parseXml; dst may be left untouched or partly filled.
                AppLog.warningWithException("InstrumentLoader::loadInstrumentsFromFile()",
                        "Exception in InstrumentLoader::loadInstrumentsFromFile", e);
            }
        }
        return ret;
    }

    /**
     * Appends every XML file that parses, paired with its own tree, to list. Subdirectories are
     * visited while maxDepth is above 0, so 2 covers the folder plus two levels below it. The
     * order follows File.listFiles, which guarantees no order, so the merge order in loadDefaults
     * can vary.
     */
    private static void loadDirectory(String dir, List<Pair<File, CategoryNode>> list, int maxDepth) {
        try {
            File root = new File(dir);
            // listFiles returns null when the path is missing or is not a directory, which the
            // next check handles.
            File[] files = root.listFiles();
            if (files == null) { //Either dir does not exist or is not a directory
                return;
            }
            // Each entry has its own try, so one failing entry doesn't stop the scan.
            for (File f : files) {
                try {
                    if (f.isFile()) {
                        String name = f.getName();
                        // The suffix check is case-insensitive, so a name ending in .XML also
                        // qualifies.
                        if (name.toLowerCase().endsWith(".xml")) {
                            // Each file gets its own tree, letting the caller compare a single
                            // file's version and node count with the built-in tree before merging.
                            CategoryNode root_ = new CategoryNode();
                            boolean loaded = loadFile(f, root_);
                            // Files that fail the gate or fail to parse are left out of the list
                            // rather than added with an empty tree.
                            if (loaded) {
                                list.add(new Pair<>(f, root_));
                            }
                        }
                    } else if (maxDepth > 0) {
                        String name = f.getPath();
                        // Each level down lowers the remaining depth by one; with 0 left,
                        // subdirectories are skipped while files in the current folder are still
                        // read.
                        loadDirectory(name, list, maxDepth - 1);
                    }
                } catch (Exception e) {
                    // A failing entry is logged and the scan moves on to the next one.
                    AppLog.warningWithException("InstrumentLoader::loadInstrumentsFromPathRecursively()",
                            "Exception in InstrumentLoader::loadInstrumentsFromPathRecursively:1", e);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-entry handling, such as creating the File or
            // listing the folder; whatever was already added stays in the list.
            AppLog.warningWithException("InstrumentLoader::loadInstrumentsFromPathRecursively()",
                    "Exception in InstrumentLoader::loadInstrumentsFromPathRecursively:2", e);
        }
    }

    /**
     * Parses into dst and throws IllegalStateException on any failure. It doesn't close the
     * stream, so the caller owns it.
     */
    private static void loadStream(InputStream f, CategoryNode dst) {
        parseXml(f, dst);
    }

    /**
     * Encodes input with the platform default charset before parsing. Instead of throwing, it logs
     * and returns false on failure, so callers only learn of problems through the return value.
     */
    private static boolean loadString(String input, CategoryNode dst) {
        InputStream in;
        try {
            in = new ByteArrayInputStream(input.getBytes());
            // Throws IllegalStateException on malformed XML or a wrong root element, which the
            // catch below turns into a false result.
            loadStream(in, dst);
        } catch (Exception e) {
            AppLog.warningWithException(
                    "InstrumentLoader::loadInstrumentsFromString()",
                    "Exception in InstrumentLoader::loadInstrumentsFromString",e);
            return false;
        }
        return true;
    }

    /**
     * Subscribes this loader to temperament indexes 1, 2 and 3 and then applies the current
     * selection at once. It must run after init; before it, onPreferenceChanged ignores every
     * change because loaded is still false.
     */
    public void registerPreferences(DspParams params) {
        // listen to particular temperament parameter changes
        // so we can automatically change tuning styles
        DspParams.ParamKey tempKey = new DspParams.ParamKey("temperament",1);
        // The index given to the constructor is overwritten straight away; the same key object is
        // reused for indexes 1 to 3 in turn.
        tempKey.index = 1;
        params.subscribe(tempKey, this);
        tempKey.index = 2;
        params.subscribe(tempKey, this);
        tempKey.index = 3;
        // Only the parameter returned for index 3 is kept, since index 3 is the one whose change
        // triggers applying.
        DspParams.Param param = params.subscribe(tempKey, this);
        // Set before the first apply call below, which would otherwise return early on the loaded
        // check.
        loaded = true;
        // apply the currently selected tuning right away
        onPreferenceChanged(params, param);
    }

    /**
     * Indexes are positions in the tree's child lists. No range check is made here, so the index
     * must come from the order of getInstrumentNames; the cast assumes every top-level child is an
     * InstrumentNode, which parseNodes ensures at depth 0.
     */
    public String[] getSubInstrumentNames(int instrument) {
        InstrumentNode node = (InstrumentNode) instruments.children.get(instrument);
        // Array sized from the child count, so an instrument with no sub-instruments yields an
        // empty array rather than null.
        String[] names = new String[node.children.size()];
        int i = 0;
        for (TreeNode child : node.children) {
            names[i] = child.name;
            i++;
        }
        return names;
    }

    /**
     * Both indexes are positions, first among instruments, then among that instrument's
     * sub-instruments, taken from the orders returned by getInstrumentNames and
     * getSubInstrumentNames; neither is range-checked here.
     */
    public String[] getTuningNames(int instrument, int subinstrument) {
        InstrumentNode node = (InstrumentNode) instruments.children.get(instrument);
        SubinstrumentNode subinstNode = (SubinstrumentNode) node.children.get(subinstrument);
        // Sized from the sub-instrument's child count, so a sub-instrument without tunings yields
        // an empty array.
        String[] names = new String[subinstNode.children.size()];
        int i = 0;
        for (TreeNode child : subinstNode.children) {
            names[i] = child.name;
            i++;
        }
        return names;
    }

    /**
     * Names in the tree's child order, which is also the index order expected by the other two
     * name getters. An empty tree gives an empty array.
     */
    public String[] getInstrumentNames() {
        String[] names = new String[instruments.children.size()];
        int i = 0;
        for (TreeNode child : instruments.children) {
            names[i] = child.name;
            i++;
        }
        return names;
    }

    /**
     * Returns null unless all three names are set, matching applyTuning, which sets or clears them
     * together.
     */
    public String getTemperamentName() {
        if ((this.temperamentName != null) && (this.instrumentName != null)
                && (this.tuningName != null)) {
            return this.temperamentName;
        }
        return null;
    }

    /**
     * Uses the same all-or-nothing check as the temperament getter, so either all three getters
     * return names or all return null.
     */
    public String getInstrumentName() {
        if ((this.temperamentName != null) && (this.instrumentName != null)
                && (this.tuningName != null)) {
            return this.instrumentName;
        }
        return null;
    }

    /**
     * Same three-way check; after a failed lookup in applyTuning this returns null even if the
     * user had chosen a tuning name.
     */
    public String getTuningName() {
        if ((this.temperamentName != null) && (this.instrumentName != null)
                && (this.tuningName != null)) {
            return this.tuningName;
        }
        return null;
    }

    /**
     * Called for each subscribed parameter change. Only a change at index 3 leads to work, and
     * then all three indexes are read and applied together, so a caller changing all three values
     * should write index 3 last to have the new values used.
     */
    @Override
    public void onPreferenceChanged(DspParams prefs, DspParams.Param param) {
        String name = param.getName();
        // Changes to any other parameter return at once, before the lock is taken.
        if (!name.equals("temperament")) {
            return;
        }
        // Index of the changed temperament parameter; 1 and 2 are ignored, 3 starts the apply, and
        // any other value also falls through without applying.
        int index = param.index;
        boolean apply = false;
        // only a change of the third temperament parameter triggers an update
        switch (index) {
            case 1:
            case 2:
                break;
            case 3:
                apply = true;
                break;
        }
        // Holds the instance lock while reading the three values and applying them, so changes
        // arriving on different threads are applied one after another rather than interleaved.
        synchronized (this) {
            // Returns when registerPreferences hasn't run yet, when the change was not at index 3,
            // or when there is no tree.
            if (!loaded || !apply || (instruments == null)) {
                return;
            }
            String temperament = null;
            String instrument = null;
            String tuning = null;
            // One key is reused for all three lookups by changing its index in turn, the same
            // pattern as in registerPreferences.
            DspParams.ParamKey tempKey = new DspParams.ParamKey("temperament", 1);
            tempKey.index = 1;
            DspParams.Param temp = prefs.findParam(tempKey);
            if (temp != null) {
                temperament = temp.getStringValue();
            }
            tempKey.index = 2;
            temp = prefs.findParam(tempKey);
            if (temp != null) {
                instrument = temp.getStringValue();
            }
            tempKey.index = 3;
            temp = prefs.findParam(tempKey);
            if (temp != null) {
                tuning = temp.getStringValue();
            }
            // A missing parameter at any index skips applying and leaves the previous tuning and
            // names in place. A set of three names that matches nothing does reach applyTuning,
            // which then clears the selection.
            if ((temperament != null) && (instrument != null)
                    && (tuning != null)) {
                applyTuning(prefs, temperament, instrument, tuning);
            }
        }
    }

    /**
     * Holds at most one listener. The condition given to AppLog.check is true only when no
     * listener is set yet or the new value is null, so replacing a listener means clearing it with
     * null first.
     */
    public void setChangeListener(Runnable listener) {
        AppLog.check((changeListener == null) || (listener == null));
        changeListener = listener;
    }

}
