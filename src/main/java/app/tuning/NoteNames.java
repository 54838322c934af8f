/*
 * Holds thirteen fixed tables of note labels, one per naming style. Every table has twelve entries
 * in the same order: index 0 is the note named A, and each later index is one semitone higher. So
 * index 3 is always the C-equivalent (C, Ut or Do), and index 11 is the note just below A. Each
 * label joins a base name and an accidental suffix. The suffix is empty for natural notes and for
 * styles whose syllable already carries the alteration. Because an index names the same pitch in
 * every table, any edit must keep twelve entries in this order.
 */
package app.tuning;

import app.tuner.dsp.TemperamentTable;

/**
 * Different supported notation styles.
 */
public class NoteNames {
    /**
     * English letters that pick a flat or a sharp per black key: Bb at 1, C# at 4, Eb at 6, F# at
     * 9 and Ab at 11.
     */
    public static final TemperamentTable.NoteLabel[] englishMixed = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("A","",true), new TemperamentTable.NoteLabel("B","b",true),
            new TemperamentTable.NoteLabel("B","",true), new TemperamentTable.NoteLabel("C","",true),
            new TemperamentTable.NoteLabel("C","#",true), new TemperamentTable.NoteLabel("D","",true),
            new TemperamentTable.NoteLabel("E","b",true), new TemperamentTable.NoteLabel("E","",true),
            new TemperamentTable.NoteLabel("F","",true), new TemperamentTable.NoteLabel("F","#",true),
            new TemperamentTable.NoteLabel("G","",true), new TemperamentTable.NoteLabel("A","b",true)};

    /**
     * English letters that spell every black key as a sharp of the letter below, e.g. index 1 is
     * A# and index 11 is G#.
     */
    public static final TemperamentTable.NoteLabel[] englishSharps = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("A","",true), new TemperamentTable.NoteLabel("A","#",true),
            new TemperamentTable.NoteLabel("B","",true), new TemperamentTable.NoteLabel("C","",true),
            new TemperamentTable.NoteLabel("C","#",true), new TemperamentTable.NoteLabel("D","",true),
            new TemperamentTable.NoteLabel("D","#",true), new TemperamentTable.NoteLabel("E","",true),
            new TemperamentTable.NoteLabel("F","",true), new TemperamentTable.NoteLabel("F","#",true),
            new TemperamentTable.NoteLabel("G","",true), new TemperamentTable.NoteLabel("G","#",true)};

    /**
     * English letters that spell every black key as a flat of the letter above, e.g. index 4 is Db
     * rather than C#.
     */
    public static final TemperamentTable.NoteLabel[] englishFlats = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("A","",true), new TemperamentTable.NoteLabel("B","b",true),
            new TemperamentTable.NoteLabel("B","",true), new TemperamentTable.NoteLabel("C","",true),
            new TemperamentTable.NoteLabel("D","b",true), new TemperamentTable.NoteLabel("D","",true),
            new TemperamentTable.NoteLabel("E","b",true), new TemperamentTable.NoteLabel("E","",true),
            new TemperamentTable.NoteLabel("F","",true), new TemperamentTable.NoteLabel("G","b",true),
            new TemperamentTable.NoteLabel("G","",true), new TemperamentTable.NoteLabel("A","b",true)};

    /**
     * Fixed syllables using Ut for the note at index 3 and Si at index 2, with black keys spelled
     * as flats: index 1 is Si-flat and index 4 is Re-flat.
     */
    public static final TemperamentTable.NoteLabel[] solfegeFlats = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("Si","b",true),
            new TemperamentTable.NoteLabel("Si","",true), new TemperamentTable.NoteLabel("Ut","",true),
            new TemperamentTable.NoteLabel("Re","b",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Mi","b",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Sol","b",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("La","b",true)};

    /**
     * The same Ut/Si syllables as solfegeFlats, but black keys are spelled as sharps of the
     * syllable below, such as La# at 1 and Sol# at 11.
     */
    public static final TemperamentTable.NoteLabel[] solfegeSharps = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("La","#",true),
            new TemperamentTable.NoteLabel("Si","",true), new TemperamentTable.NoteLabel("Ut","",true),
            new TemperamentTable.NoteLabel("Ut","#",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Re","#",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Fa","#",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("Sol","#",true)};

    /**
     * Chromatic syllables with no suffix at all: the raised forms Li, Di, Ri, Fi and Si fill the
     * black keys and Ti takes index 2. So Si here is the note at index 11, not index 2 as in the
     * Si-based tables.
     */
    public static final TemperamentTable.NoteLabel[] chromaticSolfegeLi = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("Li","",true),
            new TemperamentTable.NoteLabel("Ti","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Di","",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Ri","",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Fi","",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("Si","",true)};

    /**
     * Chromatic syllables that use the lowered forms Te, Ra, Me, Se and Le for the black keys,
     * again with empty suffixes and Ti at index 2.
     */
    public static final TemperamentTable.NoteLabel[] solfegeAlternate = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("Te","",true),
            new TemperamentTable.NoteLabel("Ti","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Ra","",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Me","",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Se","",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("Le","",true)};

    /**
     * Matches solfegeFlatsDo except that Ti replaces Si, giving Ti at index 2 and Ti-flat at index
     * 1.
     */
    public static final TemperamentTable.NoteLabel[] solfegeTiFlats = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("Ti","b",true),
            new TemperamentTable.NoteLabel("Ti","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Re","b",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Mi","b",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Sol","b",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("La","b",true)};

    /**
     * Matches solfegeSharpsDo except that index 2 is Ti instead of Si.
     */
    public static final TemperamentTable.NoteLabel[] solfegeDoSharps = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("La","#",true),
            new TemperamentTable.NoteLabel("Ti","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Do","#",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Re","#",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Fa","#",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("Sol","#",true)};

    /**
     * German names, where H is the note at index 2 and "is" is appended for sharps, giving Ais,
     * Cis, Dis, Fis and Gis.
     */
    public static final TemperamentTable.NoteLabel[] germanSharps = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("A","",true), new TemperamentTable.NoteLabel("A","is",true),
            new TemperamentTable.NoteLabel("H","",true), new TemperamentTable.NoteLabel("C","",true),
            new TemperamentTable.NoteLabel("C","is",true), new TemperamentTable.NoteLabel("D","",true),
            new TemperamentTable.NoteLabel("D","is",true), new TemperamentTable.NoteLabel("E","",true),
            new TemperamentTable.NoteLabel("F","",true), new TemperamentTable.NoteLabel("F","is",true),
            new TemperamentTable.NoteLabel("G","",true), new TemperamentTable.NoteLabel("G","is",true)};

    /**
     * German flat names: a bare B marks index 1 and H marks index 2. Flats append "es", shortened
     * to "s" after a vowel, giving Des, Es, Ges and As.
     */
    public static final TemperamentTable.NoteLabel[] germanFlats = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("A","",true), new TemperamentTable.NoteLabel("B","",true),
            new TemperamentTable.NoteLabel("H","",true), new TemperamentTable.NoteLabel("C","",true),
            new TemperamentTable.NoteLabel("D","es",true), new TemperamentTable.NoteLabel("D","",true),
            new TemperamentTable.NoteLabel("E","s",true), new TemperamentTable.NoteLabel("E","",true),
            new TemperamentTable.NoteLabel("F","",true), new TemperamentTable.NoteLabel("G","es",true),
            new TemperamentTable.NoteLabel("G","",true), new TemperamentTable.NoteLabel("A","s",true)};

    /**
     * Identical to solfegeFlats except that index 3 is Do instead of Ut.
     */
    public static final TemperamentTable.NoteLabel[] solfegeFlatsDo = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("Si","b",true),
            new TemperamentTable.NoteLabel("Si","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Re","b",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Mi","b",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Sol","b",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("La","b",true)};

    /**
     * Identical to solfegeSharps except that index 3 is Do and index 4 is Do#, where solfegeSharps
     * has Ut and Ut#.
     */
    public static final TemperamentTable.NoteLabel[] solfegeSharpsDo = new TemperamentTable.NoteLabel[]{
            new TemperamentTable.NoteLabel("La","",true), new TemperamentTable.NoteLabel("La","#",true),
            new TemperamentTable.NoteLabel("Si","",true), new TemperamentTable.NoteLabel("Do","",true),
            new TemperamentTable.NoteLabel("Do","#",true), new TemperamentTable.NoteLabel("Re","",true),
            new TemperamentTable.NoteLabel("Re","#",true), new TemperamentTable.NoteLabel("Mi","",true),
            new TemperamentTable.NoteLabel("Fa","",true), new TemperamentTable.NoteLabel("Fa","#",true),
            new TemperamentTable.NoteLabel("Sol","",true), new TemperamentTable.NoteLabel("Sol","#",true)};
}
