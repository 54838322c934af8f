/*
 * Leaf of the tuning tree: a named tuning read from an XML element, with a reference pitch, a
 * transposition, a starting scale note and an enabled flag. Its PitchNote list takes the place of
 * children. FrequencyMapper walks the notes through visitNotes and reads the reference back
 * through getReferenceHz.
 */
package app.tuning;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.PitchReading;

class TuningNode extends TreeNode {
    static int getScaleIndex(TuningNode node) {
        return node.scaleIndex;
    }

    private double referenceHz = 0;
    /**
     * Stays -1000 when the element gives no transposition.
     */
    private int transposition = -1000;
    private int scaleIndex;
    private boolean enabled;
    ArrayList<PitchNote> notes = new ArrayList<PitchNote>();

    String tuningKind;
    String variant;
    String pitchSystem;

    public TuningNode(String name, Element node, String system, String variant, String kind, String enabled) {
        // With children null, TreeNode.findChild throws on this node; notes go to their own list
        // through the addChild override.
        children = null;
        this.name = name;
        AppLog.debug(getClass().getName(), "    Tuning = " + name);

        pitchSystem = system;
        this.variant = variant;
        tuningKind = kind;
        scaleIndex = PitchReading.Note.C.ordinal();
        // Only the text true, in any case, sets this; null or any other text leaves it false.
        this.enabled = "true".equalsIgnoreCase(enabled);

        super.readVersion(node);

        // An attribute, or else the <Reference> / <Transpose> element the file format describes.
        String s = node.getAttribute("reference");
        if(s.isEmpty()) s = childText(node, "Reference");
        if(s != null && s.length() > 0) {
            referenceHz = FrequencyMath.parseNumber(s);
        }

        s = node.getAttribute("transposition");
        if(s.isEmpty()) s = childText(node, "Transpose");
        if(s != null && s.length() > 0) {
            transposition = (int)Math.round(FrequencyMath.parseNumber(s));
        }

        s = node.getAttribute("scale");
        if(s != null && s.length() > 0) {
            s = s.toLowerCase(Locale.US);
            // Only the first letter counts, so Eb and e-minor both give E.
            switch (s.charAt(0)){
                default:    break; // unknown scale keeps C
                case 'c':   scaleIndex = PitchReading.Note.C.ordinal();    break;
                case 'd':   scaleIndex = PitchReading.Note.D.ordinal();    break;
                case 'e':   scaleIndex = PitchReading.Note.E.ordinal();       break;
                case 'f':   scaleIndex = PitchReading.Note.F.ordinal();       break;
                case 'g':   scaleIndex = PitchReading.Note.G.ordinal();       break;
                case 'a':   scaleIndex = PitchReading.Note.A.ordinal();       break;
                case 'b':   scaleIndex = PitchReading.Note.B.ordinal();       break;
            }
        }
    }

    private static String childText(Element node, String tag) {
        org.w3c.dom.NodeList list = node.getElementsByTagName(tag);
        // Searches all descendants, not only direct children, and returns the trimmed text of the
        // first match, or an empty string when there is none.
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    @Override
    public void addChild(TreeNode child) { addNote((PitchNote)child); }

    @Override
    public int countNodes(){
        return notes != null ? notes.size() : 0;
    }

    public void addNote(PitchNote note){
        notes.add(note);
    }

    public void visitNotes(FrequencyMapper mapper) {
        if(notes == null) return;
        // Locks the list for the walk; addNote does not take this lock.
        synchronized (notes) {
            for (PitchNote note : notes) {
                mapper.mapNote(note);
            }
        }
    }

    public double getReferenceHz(boolean orDefault) {
        if(orDefault)
        {
            // A reference of zero or less means none was given, and 440 Hz is used instead.
            return (referenceHz > 0) ? referenceHz : 440;
        }
        return referenceHz;
    }

    public int getTransposition() {
        return transposition;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
