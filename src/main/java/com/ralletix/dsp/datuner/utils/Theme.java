/*
 * Builds theme objects from a theme.json document, read either from an asset folder or from a
 * bundled zip that is extracted to app storage, and turns its text values into ready colors,
 * scales, URIs, bitmaps and typefaces. Gson fills the @Expose fields. The factory then sets the
 * name and folder and calls prepareGeneralResources, which applies default scales and
 * translations, resolves an '@' title and parses the colors; 'dynamic' and 'default' values are
 * recorded as flags instead of colors. Zip themes load their images and typefaces at once from the
 * extracted files, while asset-folder themes load them later in prepareForUse, which fills only
 * fields still null and then sets mPrepared. All instances share static state: the fallback bitmap
 * and typeface, and the screen size used to downsample large images.
 */
package com.ralletix.dsp.datuner.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.tuner.dsp.AppLog;

/**
 * Instances come only from the two static factories, since the constructor is private and is
 * otherwise reached only by Gson while parsing.
 */
public class Theme {
    /**
     * Value of practice_session_button_color that sets mPracticeSessionButtonColorDefault instead
     * of being parsed as a color; it is compared ignoring case.
     */
    private static final String DEFAULT = "default";
    /**
     * Value, compared ignoring case, that marks a color key as dynamic: the matching ...Dynamic
     * flag is set and the ...ColorInt field keeps its default 0.
     */
    private static final String DYNAMIC_COLOR = "dynamic";
    /**
     * Screen size in pixels, rewritten by every constructor call and read by the bitmap loaders
     * that downsample images larger than the longer screen side.
     */
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    /**
     * Shared fallback returned when a named bitmap file cannot be found or loaded. The first
     * constructor call creates it, and later instances reuse the same object.
     */
    private static Bitmap DEFAULT_BITMAP;
    /**
     * Fallback returned by both typeface loaders when a typeface key is absent or its file is
     * missing.
     */
    private static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    @Expose @SerializedName("version") public int mVersion;
    @Expose @SerializedName("title") public String mTitle;
    @Expose @SerializedName("iap_id") public String mIapId;
    @Expose @SerializedName("preview") private String mPreviewImageFile;
    @Expose @SerializedName("showcase") private String mShowcaseImageFile;
    @Expose @SerializedName("inverted_images") public boolean mInvertedImages;
    @Expose @SerializedName("background_color") private String mBackgroundColor;
    @Expose @SerializedName("background_image") private String mBackgroundImageFile;
    @Expose @SerializedName("db_color") private String mDbColor;
    @Expose @SerializedName("db_image") private String mDbImageFile;
    @Expose @SerializedName("instrument_text_color") private String mInstrumentTextColor;
    @Expose @SerializedName("primary_color") private String mPrimaryColor;
    @Expose @SerializedName("primary_dark_color") private String mPrimaryDarkColor;
    @Expose @SerializedName("primary_text_color") private String mPrimaryTextColor;
    @Expose @SerializedName("menu_icon_color") private String mMenuIconColor;
    @Expose @SerializedName("menu_selected_icon_color") private String mMenuSelectedIconColor;
    @Expose @SerializedName("accent_color") private String mAccentColor;
    @Expose @SerializedName("button_color") private String mButtonColor;
    @Expose @SerializedName("button_text_color") private String mButtonTextColor;
    @Expose @SerializedName("flat_color") private String mFlatColor;
    @Expose @SerializedName("in_tune_color") private String mInTuneColor;
    @Expose @SerializedName("sharp_color") private String mSharpColor;
    @Expose @SerializedName("status_color") private String mStatusColor;
    @Expose @SerializedName("toolbar_color") private String mToolbarColor;
    @Expose @SerializedName("toolbar_text_color") private String mToolbarTextColor;
    @Expose @SerializedName("toolbar_icon_color") private String mToolbarIconColor;
    @Expose @SerializedName("toolbar_logo_part1_color") private String mToolbarLogoPart1Color;
    @Expose @SerializedName("toolbar_logo_part2_color") private String mToolbarLogoPart2Color;
    @Expose @SerializedName("tuner_disabled_color") private String mTunerDisabledColor;
    @Expose @SerializedName("tuner_disabled_image") private String mTunerDisabledImageFile;
    @Expose @SerializedName("tuner_on_color") private String mTunerOnColor;
    @Expose @SerializedName("tuner_on_image") private String mTunerOnImageFile;
    @Expose @SerializedName("tuner_off_color") private String mTunerOffColor;
    @Expose @SerializedName("tuner_off_image") private String mTunerOffImageFile;
    @Expose @SerializedName("hand_bar_color") private String mHandBarColor;
    @Expose @SerializedName("hand_bar_active_color") private String mHandBarActiveColor;
    @Expose @SerializedName("hand_bar_symbol_typeface") private String mHandBarSymbolTypefaceFile;
    @Expose @SerializedName("hand_bar_superscript_typeface") private String mHandBarSuperscriptTypefaceFile;
    @Expose @SerializedName("hand_bar_subscript_typeface") private String mHandBarSubscriptTypefaceFile;
    @Expose @SerializedName("unlocked_color") private String mUnlockedColor;
    @Expose @SerializedName("unlocked_image") private String mUnlockedImageFile;
    @Expose @SerializedName("locked_color") private String mLockedColor;
    @Expose @SerializedName("locked_image") private String mLockedImageFile;
    @Expose @SerializedName("filter_locked_color") private String mFilterLockedColor;
    @Expose @SerializedName("filter_locked_image") private String mFilterLockedImageFile;
    @Expose @SerializedName("frequency_color") private String mFrequencyColor;
    @Expose @SerializedName("frequency_typeface") private String mFrequencyTypefaceFile;
    @Expose @SerializedName("error_color") private String mErrorColor;
    @Expose @SerializedName("error_text_color") private String mErrorTextColor;
    @Expose @SerializedName("error_typeface") private String mErrorTypefaceFile;
    @Expose @SerializedName("signal_centerline") public boolean mSignalCenterline;
    @Expose @SerializedName("signal_line_color") private String mSignalLineColor;
    @Expose @SerializedName("signal_line_active_color") private String mSignalLineActiveColor;
    @Expose @SerializedName("signal_line_triangle") public boolean mSignalLineTriangle;
    @Expose @SerializedName("signal_color") private String mSignalColor;
    @Expose @SerializedName("signal_text_color") private String mSignalTextColor;
    @Expose @SerializedName("signal_typeface") private String mSignalTypefaceFile;
    @Expose @SerializedName("auto_color") private String mAutoColor;
    @Expose @SerializedName("auto_active_color") private String mAutoActiveColor;
    @Expose @SerializedName("auto_image") private String mAutoImageFile;
    @Expose @SerializedName("manual_color") private String mManualColor;
    @Expose @SerializedName("manual_active_color") private String mManualActiveColor;
    @Expose @SerializedName("manual_image") private String mManualImageFile;
    @Expose @SerializedName("native_ad_background_color") private String mNativeAdBackgroundColor;
    @Expose @SerializedName("native_ad_background_accent_color") private String mNativeAdBackgroundAccentColor;
    @Expose @SerializedName("native_ad_text_color") private String mNativeAdTextColor;
    @Expose @SerializedName("native_ad_accent_color") private String mNativeAdAccentColor;
    @Expose @SerializedName("metronome_background_color") private String mMetronomeBackgroundColor;
    @Expose @SerializedName("metronome_background_accent_color") private String mMetronomeBackgroundAccentColor;
    @Expose @SerializedName("metronome_text_color") private String mMetronomeTextColor;
    @Expose @SerializedName("metronome_accent_color") private String mMetronomeAccentColor;
    @Expose @SerializedName("metronome_beat_color") private String mMetronomeBeatColor;
    @Expose @SerializedName("metronome_beat_active_color") private String mMetronomeBeatActiveColor;
    @Expose @SerializedName("practice_session_background_color") private String mPracticeSessionBackgroundColor;
    @Expose @SerializedName("practice_session_text_color") private String mPracticeSessionTextColor;
    @Expose @SerializedName("practice_session_accent_color") private String mPracticeSessionAccentColor;
    @Expose @SerializedName("practice_session_button_color") private String mPracticeSessionButtonColor;
    @Expose @SerializedName("practice_session_button_text_color") private String mPracticeSessionButtonTextColor;
    @Expose @SerializedName("practice_session_timer_color") private String mPracticeSessionTimerColor;
    @Expose @SerializedName("practice_session_timer_button_color") private String mPracticeSessionTimerButtonColor;
    @Expose @SerializedName("practice_session_timer_button_text_color") private String mPracticeSessionTimerButtonTextColor;
    @Expose @SerializedName("practice_session_recording_color") private String mPracticeSessionRecordingColor;
    @Expose @SerializedName("practice_session_recording_button_color") private String mPracticeSessionRecordingButtonColor;
    @Expose @SerializedName("practice_session_recording_button_text_color") private String mPracticeSessionRecordingButtonTextColor;
    @Expose @SerializedName("landing_background_color") private String mLandingBackgroundColor;
    @Expose @SerializedName("landing_button_color") private String mLandingButtonColor;
    @Expose @SerializedName("landing_button_icon_color") private String mLandingButtonIconColor;
    @Expose @SerializedName("landing_button_text_color") private String mLandingButtonTextColor;
    @Expose @SerializedName("error_shorted") public boolean mErrorShorted;
    @Expose @SerializedName("error_rounded") public boolean mErrorRounded;
    @Expose @SerializedName("error_centerline") public boolean mErrorCenterline;
    @Expose @SerializedName("error_bold") public boolean mErrorBold;
    @Expose @SerializedName("signal_shorted") public boolean mSignalShorted;
    @Expose @SerializedName("signal_rounded") public boolean mSignalRounded;
    @Expose @SerializedName("signal_bold") public boolean mSignalBold;
    /**
     * Gson leaves an absent float at 0. prepareGeneralResources turns any value at or below 0 into
     * 1, or, for the large-notation scales, into the matching normal scale.
     */
    @Expose @SerializedName("note_superscript_ratio") public float mNoteSuperscriptRatio;
    @Expose @SerializedName("note_superscript_typeface") private String mNoteSuperscriptTypefaceFile;
    /**
     * Absent translations come out of Gson as null and are filled in by prepareGeneralResources;
     * each large-notation one may then share the same object as its normal counterpart.
     */
    @Expose @SerializedName("note_superscript_translate") public PointF mNoteSuperscriptTranslate;
    @Expose @SerializedName("note_superscript_large_notation_translate") public PointF mNoteSuperscriptLargeNotationTranslate;
    @Expose @SerializedName("note_symbol_translate") public PointF mNoteSymbolTranslate;
    @Expose @SerializedName("note_symbol_large_notation_translate") public PointF mNoteSymbolLargeNotationTranslate;
    @Expose @SerializedName("note_subscript_ratio") public float mNoteSubscriptRatio;
    @Expose @SerializedName("note_subscript_typeface") private String mNoteSubscriptTypefaceFile;
    @Expose @SerializedName("note_subscript_translate") public PointF mNoteSubscriptTranslate;
    @Expose @SerializedName("note_subscript_large_notation_translate") public PointF mNoteSubscriptLargeNotationTranslate;
    @Expose @SerializedName("note_strobe_on_text_scale") public float mNoteStrobeOnTextScale;
    @Expose @SerializedName("note_strobe_off_text_scale") public float mNoteStrobeOffTextScale;
    @Expose @SerializedName("note_strobe_on_large_notation_text_scale") public float mNoteStrobeOnLargeNotationTextScale;
    @Expose @SerializedName("note_strobe_off_large_notation_text_scale") public float mNoteStrobeOffLargeNotationTextScale;
    @Expose @SerializedName("note_symbol_typeface") private String mNoteSymbolTypefaceFile;
    @Expose @SerializedName("hand_bar_text_scale") public float mHandBarTextScale;

    public boolean mIsDefault;
    public String mName;
    private String mFolder;
    public boolean mPrepared;

    /**
     * Parsed colors. For a key that accepts 'dynamic', read the ...Dynamic flag first: when it is
     * true, the ...ColorInt stays 0 and holds no real color.
     */
    public int mBackgroundColorInt;
    public boolean mDbColorDynamic;
    public int mDbColorInt;
    public int mInstrumentTextColorInt;
    public int mPrimaryColorInt;
    public int mPrimaryDarkColorInt;
    public int mPrimaryTextColorInt;
    public int mMenuIconColorInt;
    public int mMenuSelectedIconColorInt;
    public int mAccentColorInt;
    public int mButtonColorInt;
    public int mButtonTextColorInt;
    public int mFlatColorInt;
    public int mInTuneColorInt;
    public int mSharpColorInt;
    public int mStatusColorInt;
    public int mToolbarColorInt;
    public int mToolbarTextColorInt;
    public int mToolbarIconColorInt;
    public int mToolbarLogoPart1ColorInt;
    public int mToolbarLogoPart2ColorInt;
    public boolean mTunerDisabledColorDynamic;
    public int mTunerDisabledColorInt;
    public boolean mTunerOnColorDynamic;
    public int mTunerOnColorInt;
    public boolean mTunerOffColorDynamic;
    public int mTunerOffColorInt;
    public boolean mHandBarColorDynamic;
    public int mHandBarColorInt;
    public boolean mHandBarActiveColorDynamic;
    public int mHandBarActiveColorInt;
    public boolean mUnlockedColorDynamic;
    public int mUnlockedColorInt;
    public boolean mLockedColorDynamic;
    public int mLockedColorInt;
    public boolean mFilterLockedColorDynamic;
    public int mFilterLockedColorInt;
    public boolean mFrequencyColorDynamic;
    public int mFrequencyColorInt;
    public boolean mErrorColorDynamic;
    public int mErrorColorInt;
    public boolean mErrorTextColorDynamic;
    public int mErrorTextColorInt;
    public boolean mSignalLineColorDynamic;
    public int mSignalLineColorInt;
    public boolean mSignalLineActiveColorDynamic;
    public int mSignalLineActiveColorInt;
    public boolean mSignalColorDynamic;
    public int mSignalColorInt;
    public boolean mSignalTextColorDynamic;
    public int mSignalTextColorInt;
    public boolean mAutoColorDynamic;
    public int mAutoColorInt;
    public boolean mAutoActiveColorDynamic;
    public int mAutoActiveColorInt;
    public boolean mManualColorDynamic;
    public int mManualColorInt;
    public boolean mManualActiveColorDynamic;
    public int mManualActiveColorInt;
    public int mNativeAdBackgroundColorInt;
    public int mNativeAdBackgroundAccentColorInt;
    public int mNativeAdTextColorInt;
    public int mNativeAdAccentColorInt;
    public int mMetronomeBackgroundColorInt;
    public int mMetronomeBackgroundAccentColorInt;
    public int mMetronomeTextColorInt;
    public int mMetronomeAccentColorInt;
    public int mMetronomeBeatColorInt;
    public int mMetronomeBeatActiveColorInt;
    public int mPracticeSessionBackgroundColorInt;
    public int mPracticeSessionTextColorInt;
    public int mPracticeSessionAccentColorInt;
    public boolean mPracticeSessionButtonColorDefault;
    public int mPracticeSessionButtonColorInt;
    public int mPracticeSessionButtonTextColorInt;
    public int mPracticeSessionTimerColorInt;
    public int mPracticeSessionTimerButtonColorInt;
    public int mPracticeSessionTimerButtonTextColorInt;
    public int mPracticeSessionRecordingColorInt;
    public int mPracticeSessionRecordingButtonColorInt;
    public int mPracticeSessionRecordingButtonTextColorInt;

    public int mLandingBackgroundColorInt;
    public int mLandingButtonColorInt;
    public int mLandingButtonTextColorInt;
    public int mLandingButtonIconColorInt;

    /**
     * newFromAssetsZip loads these at once, while prepareForUse loads them later for asset-folder
     * themes. A bitmap whose file key is absent stays null.
     */
    public Bitmap mBackgroundImage;
    public Bitmap mDbImage;
    public Bitmap mTunerDisabledImage;
    public Bitmap mTunerOnImage;
    public Bitmap mTunerOffImage;
    public Bitmap mUnlockedImage;
    public Bitmap mLockedImage;
    public Bitmap mFilterLockedImage;
    public Bitmap mAutoImage;
    public Bitmap mManualImage;
    /**
     * After loading, each typeface field is non-null, because an absent key or a missing file
     * yields DEFAULT_TYPEFACE.
     */
    public Typeface mNoteSuperscriptTypeface;
    public Typeface mNoteSymbolTypeface;
    public Typeface mNoteSubscriptTypeface;
    public Typeface mHandBarSymbolTypeface;
    public Typeface mHandBarSuperscriptTypeface;
    public Typeface mHandBarSubscriptTypeface;
    public Typeface mFrequencyTypeface;
    public Typeface mErrorTypeface;
    public Typeface mSignalTypeface;

    /**
     * Built by prepareGeneralResources from the preview and showcase keys; null when the key is
     * absent or the URI cannot be built.
     */
    public Uri mPreviewImageUri;
    public Uri mShowcaseImageUri;

    /**
     * Gson calls this no-argument constructor for each theme it parses, so the fallback bitmap and
     * the screen size are ready before any loader runs.
     */
    private Theme() {
        // Only the first construction makes the 10x10 opaque white fallback; later ones reuse it.
        if (DEFAULT_BITMAP == null) {
            DEFAULT_BITMAP = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            DEFAULT_BITMAP.eraseColor(0xFFFFFFFF);
        }
        // Refreshed on every construction from the system display metrics, so the downsampling
        // limit follows the display size at the time the latest theme was parsed.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        SCREEN_WIDTH = metrics.widthPixels;
        SCREEN_HEIGHT = metrics.heightPixels;
    }

    /**
     * Loads a theme whose files sit in an asset folder. Example: assetFolder 'themes/dark' gives
     * the name 'dark' and reads 'themes/dark/theme.json'; a path with no '/' keeps the whole
     * string as the name. Images and typefaces are not loaded here, so prepareForUse must run
     * before they are read. A missing JSON asset makes open throw IOException.
     */
    static Theme newFromAssetsFolder(Context context, String assetFolder) throws IOException {
        String folderName = assetFolder.substring(assetFolder.lastIndexOf("/") + 1);
        String jsonFilePath = String.format("%s/%s", assetFolder, "theme.json");
        InputStream jsonInputStream = context.getResources().getAssets().open(jsonFilePath);
        String json = FileUtils.readStream(jsonInputStream);
        GsonBuilder gson = new GsonBuilder();
        // Name and folder must be set before prepareGeneralResources runs, because it builds the
        // preview URIs from mFolder.
        Theme theme = gson.excludeFieldsWithoutExposeAnnotation().create().fromJson(json, Theme.class);
        theme.mName = folderName;
        theme.mFolder = assetFolder;
        theme.prepareGeneralResources(context);
        return theme;
    }

    /**
     * Loads a theme shipped as a zip in assets and extracts it under files/themes/<name> when
     * there is no extracted copy or when the zip carries a higher version. Example:
     * 'themes/dark.zip' is cut at the last '.' to 'themes/dark', and File.getName gives 'dark', so
     * the folder is <files>/themes/dark. The path must contain a '.', otherwise substring(0, -1)
     * throws.
     */
    static Theme newFromAssetsZip(Context context, String zipFilePath) throws IOException {
        String folderName = new File(zipFilePath.substring(0, zipFilePath.lastIndexOf("."))).getName();
        File folder = new File(new File(context.getFilesDir(), "themes"), folderName);
        File jsonFile = new File(folder, "theme.json");

        InputStream zipFileStream = context.getResources().getAssets().open(zipFilePath);
        // With no extracted theme.json, extraction is forced and the version comparison is skipped
        // entirely.
        boolean needsToUnzip = !jsonFile.exists();
        if (!needsToUnzip) {
            // Extract again only when the bundled zip holds a newer theme version
            int zipJsonVersion = 0;
            try {
                String json = FileUtils.readZipEntry(zipFileStream, "theme.json");
                if (json != null) {
                    JSONObject jsonObject = new JSONObject(json);
                    zipJsonVersion = jsonObject.getInt("version");
                } else {
                    // Integer.MAX_VALUE marks a zip version that could not be read, here or after
                    // a read error below. It is larger than the MIN_VALUE start of the stored
                    // version, which is then not read, so extraction always follows.
                    zipJsonVersion = Integer.MAX_VALUE;
                }
            } catch (IOException | JSONException e) {
                AppLog.errorWithThrowable(
                        Theme.class.getName(),
                        String.format("Theme '%s' -> Could not read version from zip file.", folder.getName()),
                        null
                );
                zipJsonVersion = Integer.MAX_VALUE;
            }
            // MIN_VALUE stays when the extracted JSON cannot be parsed, so any readable zip
            // version then wins and the folder is rebuilt.
            int currentJsonVersion = Integer.MIN_VALUE;
            if (zipJsonVersion < Integer.MAX_VALUE) {
                String json = FileUtils.readFile(jsonFile);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    currentJsonVersion = jsonObject.getInt("version");
                } catch (JSONException e) {
                    AppLog.errorWithThrowable(
                            Theme.class.getName(),
                            String.format("Theme '%s' -> Could not read version from json file.", folderName),
                            null
                    );
                }
            }
            // Only a strictly higher zip version triggers extraction. Example: zip 3 against
            // extracted 2 extracts again, while 3 against 3 keeps the existing files.
            if (zipJsonVersion > currentJsonVersion) {
                needsToUnzip = true;
            }
        }

        if (needsToUnzip) {
            // The old folder is removed first, so files that a newer zip no longer contains do not
            // remain beside the new ones.
            FileUtils.deleteRecursively(folder);
            // The version check may have read and closed the first stream, so the zip is opened again.
            zipFileStream.close();
            zipFileStream = context.getResources().getAssets().open(zipFilePath);
            FileUtils.unzip(zipFileStream, folder.getPath());
        }

        // Whether it was extracted now or earlier, the theme is always parsed from the extracted
        // copy, not from the zip.
        String json = FileUtils.readFile(jsonFile);
        GsonBuilder gson = new GsonBuilder();
        Theme theme = gson.excludeFieldsWithoutExposeAnnotation().create().fromJson(json, Theme.class);
        theme.mName = folderName;
        theme.mFolder = folder.getPath();
        theme.prepareGeneralResources(context);
        // Unlike asset-folder themes, the images and typefaces load here from the extracted files,
        // so prepareForUse later finds them non-null and skips them. Only images whose key is
        // absent stay null.
        theme.mBackgroundImage = safeLoadBitmap(folder, theme.mBackgroundImageFile);
        theme.mDbImage = safeLoadBitmap(folder, theme.mDbImageFile);
        theme.mTunerDisabledImage = safeLoadBitmap(folder, theme.mTunerDisabledImageFile);
        theme.mTunerOffImage = safeLoadBitmap(folder, theme.mTunerOffImageFile);
        theme.mTunerOnImage = safeLoadBitmap(folder, theme.mTunerOnImageFile);
        theme.mUnlockedImage = safeLoadBitmap(folder, theme.mUnlockedImageFile);
        theme.mLockedImage = safeLoadBitmap(folder, theme.mLockedImageFile);
        theme.mFilterLockedImage = safeLoadBitmap(folder, theme.mFilterLockedImageFile);
        theme.mAutoImage = safeLoadBitmap(folder, theme.mAutoImageFile);
        theme.mManualImage = safeLoadBitmap(folder, theme.mManualImageFile);
        theme.mNoteSymbolTypeface = safeLoadTypeface(folder, theme.mNoteSymbolTypefaceFile);
        theme.mNoteSuperscriptTypeface = safeLoadTypeface(folder, theme.mNoteSuperscriptTypefaceFile);
        theme.mNoteSubscriptTypeface = safeLoadTypeface(folder, theme.mNoteSubscriptTypefaceFile);
        theme.mHandBarSymbolTypeface = safeLoadTypeface(folder, theme.mHandBarSymbolTypefaceFile);
        theme.mHandBarSuperscriptTypeface = safeLoadTypeface(folder, theme.mHandBarSuperscriptTypefaceFile);
        theme.mHandBarSubscriptTypeface = safeLoadTypeface(folder, theme.mHandBarSubscriptTypefaceFile);
        theme.mFrequencyTypeface = safeLoadTypeface(folder, theme.mFrequencyTypefaceFile);
        theme.mErrorTypeface = safeLoadTypeface(folder, theme.mErrorTypefaceFile);
        theme.mSignalTypeface = safeLoadTypeface(folder, theme.mSignalTypefaceFile);
        return theme;
    }

    /**
     * Completes a freshly parsed theme: defaults for scales and translations, the '@' title
     * lookup, the preview URIs, and then every color. mFolder must already be set. Any required
     * color key that is absent, or not a value Color.parseColor accepts, makes this throw, which
     * aborts the factory.
     */
    private void prepareGeneralResources(Context context) {
        // A title starting with '@' names a string resource. The part after '@' is looked up among
        // the 'string' resources of the package given below. If no such resource exists,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        if (!TextUtils.isEmpty(mTitle) && mTitle.charAt(0) == '@') {
            Resources resources = context.getResources();
            mTitle = resources.getString(resources.getIdentifier(
                    mTitle.substring(1),
                    "string",
                    "com.cyrolin.dsp.datuna"
            ));
        }
        // Gson leaves an absent float at 0, so 0 and negative values mean 'not set' and become 1.
        if (mNoteStrobeOnTextScale <= 0f) {
            mNoteStrobeOnTextScale = 1f;
        }
        if (mNoteStrobeOffTextScale <= 0f) {
            mNoteStrobeOffTextScale = 1f;
        }
        // Large-notation scales fall back to the normal scales, which must already be fixed above.
        // Example: on = 1.3 with the large value absent gives a large scale of 1.3, and with both
        // absent both become 1.
        if (mNoteStrobeOnLargeNotationTextScale <= 0f) {
            mNoteStrobeOnLargeNotationTextScale = mNoteStrobeOnTextScale;
        }
        if (mNoteStrobeOffLargeNotationTextScale <= 0f) {
            mNoteStrobeOffLargeNotationTextScale = mNoteStrobeOffTextScale;
        }
        if (mNoteSuperscriptRatio <= 0f) {
            mNoteSuperscriptRatio = 1f;
        }
        if (mNoteSubscriptRatio <= 0f) {
            mNoteSubscriptRatio = 1f;
        }
        if (mHandBarTextScale <= 0f) {
            mHandBarTextScale = 1f;
        }
        // A missing translation gets a fresh PointF object, so later code never sees null
        // here.
        if (mNoteSymbolTranslate == null) {
            mNoteSymbolTranslate = new PointF();
        }
        if (mNoteSuperscriptTranslate == null) {
            mNoteSuperscriptTranslate = new PointF();
        }
        if (mNoteSubscriptTranslate == null) {
            mNoteSubscriptTranslate = new PointF();
        }
        // A large-notation translation that is absent reuses the same PointF instance as the
        // normal one, so changing one at runtime also changes the other.
        if (mNoteSymbolLargeNotationTranslate == null) {
            mNoteSymbolLargeNotationTranslate = mNoteSymbolTranslate;
        }
        if (mNoteSuperscriptLargeNotationTranslate == null) {
            mNoteSuperscriptLargeNotationTranslate = mNoteSuperscriptTranslate;
        }
        if (mNoteSubscriptLargeNotationTranslate == null) {
            mNoteSubscriptLargeNotationTranslate = mNoteSubscriptTranslate;
        }

        // mFolder decides between a file URI for an absolute extracted folder and an asset URI for
        // a relative asset folder.
        mPreviewImageUri = safeCreateBitmapUri(context, mFolder, mPreviewImageFile);
        mShowcaseImageUri = safeCreateBitmapUri(context, mFolder, mShowcaseImageFile);

        // Color.parseColor takes forms like '#RRGGBB', '#AARRGGBB' or a color name. A null or
        // unknown value throws and stops the theme from loading.
        mPrimaryColorInt = Color.parseColor(mPrimaryColor);
        mPrimaryDarkColorInt = Color.parseColor(mPrimaryDarkColor);
        mAccentColorInt = Color.parseColor(mAccentColor);
        mPrimaryTextColorInt = Color.parseColor(mPrimaryTextColor);
        mMenuIconColorInt = Color.parseColor(mMenuIconColor);
        mMenuSelectedIconColorInt = Color.parseColor(mMenuSelectedIconColor);
        mButtonColorInt = Color.parseColor(mButtonColor);
        mButtonTextColorInt = Color.parseColor(mButtonTextColor);
        mInstrumentTextColorInt = Color.parseColor(mInstrumentTextColor);
        mFlatColorInt = Color.parseColor(mFlatColor);
        mInTuneColorInt = Color.parseColor(mInTuneColor);
        mSharpColorInt = Color.parseColor(mSharpColor);
        mBackgroundColorInt = Color.parseColor(mBackgroundColor);
        mStatusColorInt = Color.parseColor(mStatusColor);
        mToolbarColorInt = Color.parseColor(mToolbarColor);
        mToolbarTextColorInt = Color.parseColor(mToolbarTextColor);
        mToolbarIconColorInt = Color.parseColor(mToolbarIconColor);
        mToolbarLogoPart1ColorInt = Color.parseColor(mToolbarLogoPart1Color);
        mToolbarLogoPart2ColorInt = Color.parseColor(mToolbarLogoPart2Color);

        // From here the keys also accept 'dynamic' in any case, which sets only the flag and
        // leaves the ...ColorInt at 0. Example: 'Dynamic' sets mDbColorDynamic, while '#FF0000'
        // fills mDbColorInt with opaque red. A null key throws from equalsIgnoreCase.
        if (mDbColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mDbColorDynamic = true;
        } else {
            mDbColorInt = Color.parseColor(mDbColor);
        }

        if (mTunerDisabledColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mTunerDisabledColorDynamic = true;
        } else {
            mTunerDisabledColorInt = Color.parseColor(mTunerDisabledColor);
        }

        if (mTunerOffColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mTunerOffColorDynamic = true;
        } else {
            mTunerOffColorInt = Color.parseColor(mTunerOffColor);
        }

        if (mTunerOnColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mTunerOnColorDynamic = true;
        } else {
            mTunerOnColorInt = Color.parseColor(mTunerOnColor);
        }

        if (mHandBarColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mHandBarColorDynamic = true;
        } else {
            mHandBarColorInt = Color.parseColor(mHandBarColor);
        }

        if (mHandBarActiveColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mHandBarActiveColorDynamic = true;
        } else {
            mHandBarActiveColorInt = Color.parseColor(mHandBarActiveColor);
        }

        if (mUnlockedColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mUnlockedColorDynamic = true;
        } else {
            mUnlockedColorInt = Color.parseColor(mUnlockedColor);
        }

        if (mLockedColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mLockedColorDynamic = true;
        } else {
            mLockedColorInt = Color.parseColor(mLockedColor);
        }

        if (mFilterLockedColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mFilterLockedColorDynamic = true;
        } else {
            mFilterLockedColorInt = Color.parseColor(mFilterLockedColor);
        }

        if (mFrequencyColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mFrequencyColorDynamic = true;
        } else {
            mFrequencyColorInt = Color.parseColor(mFrequencyColor);
        }

        if (mErrorColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mErrorColorDynamic = true;
        } else {
            mErrorColorInt = Color.parseColor(mErrorColor);
        }

        if (mErrorTextColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mErrorTextColorDynamic = true;
        } else {
            mErrorTextColorInt = Color.parseColor(mErrorTextColor);
        }

        if (mSignalLineColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mSignalLineColorDynamic = true;
        } else {
            mSignalLineColorInt = Color.parseColor(mSignalLineColor);
        }

        if (mSignalLineActiveColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mSignalLineActiveColorDynamic = true;
        } else {
            mSignalLineActiveColorInt = Color.parseColor(mSignalLineActiveColor);
        }

        if (mSignalColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mSignalColorDynamic = true;
        } else {
            mSignalColorInt = Color.parseColor(mSignalColor);
        }

        if (mSignalTextColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mSignalTextColorDynamic = true;
        } else {
            mSignalTextColorInt = Color.parseColor(mSignalTextColor);
        }

        if (mAutoColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mAutoColorDynamic = true;
        } else {
            mAutoColorInt = Color.parseColor(mAutoColor);
        }

        if (mAutoActiveColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mAutoActiveColorDynamic = true;
        } else {
            mAutoActiveColorInt = Color.parseColor(mAutoActiveColor);
        }

        if (mManualColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mManualColorDynamic = true;
        } else {
            mManualColorInt = Color.parseColor(mManualColor);
        }

        if (mManualActiveColor.equalsIgnoreCase(DYNAMIC_COLOR)) {
            mManualActiveColorDynamic = true;
        } else {
            mManualActiveColorInt = Color.parseColor(mManualActiveColor);
        }

        // These keys take no 'dynamic' value and must always hold a parseable color.
        mNativeAdBackgroundColorInt = Color.parseColor(mNativeAdBackgroundColor);
        mNativeAdBackgroundAccentColorInt = Color.parseColor(mNativeAdBackgroundAccentColor);
        mNativeAdTextColorInt = Color.parseColor(mNativeAdTextColor);
        mNativeAdAccentColorInt = Color.parseColor(mNativeAdAccentColor);

        mMetronomeBackgroundColorInt = Color.parseColor(mMetronomeBackgroundColor);
        mMetronomeBackgroundAccentColorInt = Color.parseColor(mMetronomeBackgroundAccentColor);
        mMetronomeAccentColorInt = Color.parseColor(mMetronomeAccentColor);
        mMetronomeBeatColorInt = Color.parseColor(mMetronomeBeatColor);
        mMetronomeBeatActiveColorInt = Color.parseColor(mMetronomeBeatActiveColor);
        mMetronomeTextColorInt = Color.parseColor(mMetronomeTextColor);

        mPracticeSessionBackgroundColorInt = Color.parseColor(mPracticeSessionBackgroundColor);
        // Only this key accepts 'default', which sets mPracticeSessionButtonColorDefault and
        // leaves mPracticeSessionButtonColorInt at 0.
        if (mPracticeSessionButtonColor.equalsIgnoreCase(DEFAULT)) {
            mPracticeSessionButtonColorDefault = true;
        } else {
            mPracticeSessionButtonColorInt = Color.parseColor(mPracticeSessionButtonColor);
        }
        mPracticeSessionButtonTextColorInt = Color.parseColor(mPracticeSessionButtonTextColor);
        mPracticeSessionTimerColorInt = Color.parseColor(mPracticeSessionTimerColor);
        mPracticeSessionTimerButtonColorInt = Color.parseColor(mPracticeSessionTimerButtonColor);
        mPracticeSessionTimerButtonTextColorInt = Color.parseColor(mPracticeSessionTimerButtonTextColor);
        mPracticeSessionRecordingColorInt = Color.parseColor(mPracticeSessionRecordingColor);
        mPracticeSessionRecordingButtonColorInt = Color.parseColor(mPracticeSessionRecordingButtonColor);
        mPracticeSessionRecordingButtonTextColorInt = Color.parseColor(mPracticeSessionRecordingButtonTextColor);
        mPracticeSessionTextColorInt = Color.parseColor(mPracticeSessionTextColor);
        mPracticeSessionAccentColorInt = Color.parseColor(mPracticeSessionAccentColor);

        mLandingBackgroundColorInt = Color.parseColor(mLandingBackgroundColor);
        mLandingButtonColorInt = Color.parseColor(mLandingButtonColor);
        mLandingButtonTextColorInt = Color.parseColor(mLandingButtonTextColor);
        mLandingButtonIconColorInt = Color.parseColor(mLandingButtonIconColor);
    }

    private static Uri safeCreateBitmapUri(Context context, String folder, String bitmapFilePath) {
        if (bitmapFilePath == null) {
            return null;
        }
        String themeName = folder.substring(folder.lastIndexOf("/") + 1);
        try {
            return bitmapFilePath.contains("://")
                    ? Uri.parse(bitmapFilePath)
                    : new File(folder).isAbsolute()
                    ? Uri.fromFile(new File(folder, bitmapFilePath))
                    : Uri.parse(String.format("file:///android_asset/%s/%s", folder, bitmapFilePath))
                    ;
        } catch (Exception e) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Bitmap file '%s' not found, loading default one.", themeName, bitmapFilePath),
                    null
            );
            return null;
        }
    }

    /**
     * Loads an image through Glide, building the URI the same way as safeCreateBitmapUri. A null
     * key returns null. A Glide failure or an interrupt is logged and returns the shared
     * DEFAULT_BITMAP; other exceptions propagate to the caller.
     */
    private static Bitmap safeLoadBitmap(Context context, String folder, String bitmapFilePath) {
        if (bitmapFilePath == null) {
            return null;
        }
        String themeName = folder.substring(folder.lastIndexOf("/") + 1);
        try {
            Uri uri = bitmapFilePath.contains("://")
                    ? Uri.parse(bitmapFilePath)
                    : new File(folder).isAbsolute()
                    ? Uri.fromFile(new File(folder, bitmapFilePath))
                    : Uri.parse(String.format("file:///android_asset/%s/%s", folder, bitmapFilePath))
                    ;
            // Glide is given the application context, and get() blocks the calling thread until
            // the bitmap has been decoded.
            Bitmap bitmap = GlideUtils.withContext(context.getApplicationContext())
                    .asBitmap()
                    .load(uri)
                    .submit()
                    .get()
                    ;
            return bitmap;
        } catch (ExecutionException | InterruptedException e) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Bitmap file '%s' not found, loading default one.", themeName, bitmapFilePath),
                    null
            );
            return DEFAULT_BITMAP;
        }
    }

    /**
     * Loads a typeface from the asset tree. The file is opened once first to test that it exists:
     * a missing asset makes open throw IOException, which is logged and yields DEFAULT_TYPEFACE. A
     * null key also yields DEFAULT_TYPEFACE, with a debug log.
     */
    private static Typeface safeLoadTypeface(AssetManager assetManager, String folder, String typefaceFilePath) {
        String themeName = folder.substring(folder.lastIndexOf("/") + 1);
        if (typefaceFilePath == null) {
            AppLog.debug(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Typeface not set, loading default one.", themeName)
            );
            return DEFAULT_TYPEFACE;
        }
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(String.format("%s/%s", folder, typefaceFilePath));
        } catch (IOException e) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Typeface file '%s' not found, loading default one.", themeName, typefaceFilePath),
                    null
            );
            return DEFAULT_TYPEFACE;
        } finally {
            // The close is wrapped because inputStream is still null when open failed, and the
            // finally block runs in that case too.
            try {
                inputStream.close();
            } catch (Exception ignore) {}
        }
        // The test stream is already closed by this point; createFromAsset opens the asset again
        // by its path.
        return Typeface.createFromAsset(
                assetManager,
                String.format("%s/%s", folder, typefaceFilePath)
        );
    }

    /**
     * Loads the images and typefaces that are still unset, after a factory has set mFolder. Each
     * field is filled only while it is null: zip themes arrive with these already loaded, and
     * typefaces are never null after one pass, so repeat calls only retry bitmaps whose key is
     * absent, which return null again. Each bitmap load waits on Glide, so the call lasts until
     * every image is decoded.
     */
    public void prepareForUse(Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        if (mBackgroundImage == null) {
            mBackgroundImage = safeLoadBitmap(context, mFolder, mBackgroundImageFile);
        }
        if (mDbImage == null) {
            mDbImage = safeLoadBitmap(context, mFolder, mDbImageFile);
        }
        if (mTunerDisabledImage == null) {
            mTunerDisabledImage = safeLoadBitmap(context, mFolder, mTunerDisabledImageFile);
        }
        if (mTunerOffImage == null) {
            mTunerOffImage = safeLoadBitmap(context, mFolder, mTunerOffImageFile);
        }
        if (mTunerOnImage == null) {
            mTunerOnImage = safeLoadBitmap(context, mFolder, mTunerOnImageFile);
        }
        if (mUnlockedImage == null) {
            mUnlockedImage = safeLoadBitmap(context, mFolder, mUnlockedImageFile);
        }
        if (mLockedImage == null) {
            mLockedImage = safeLoadBitmap(context, mFolder, mLockedImageFile);
        }
        if (mFilterLockedImage == null) {
            mFilterLockedImage = safeLoadBitmap(context, mFolder, mFilterLockedImageFile);
        }
        if (mAutoImage == null) {
            mAutoImage = safeLoadBitmap(context, mFolder, mAutoImageFile);
        }
        if (mManualImage == null) {
            mManualImage = safeLoadBitmap(context, mFolder, mManualImageFile);
        }
        if (mNoteSymbolTypeface == null) {
            mNoteSymbolTypeface = safeLoadTypeface(assetManager, mFolder, mNoteSymbolTypefaceFile);
        }
        if (mNoteSuperscriptTypeface == null) {
            mNoteSuperscriptTypeface = safeLoadTypeface(assetManager, mFolder, mNoteSuperscriptTypefaceFile);
        }
        if (mNoteSubscriptTypeface == null) {
            mNoteSubscriptTypeface = safeLoadTypeface(assetManager, mFolder, mNoteSubscriptTypefaceFile);
        }
        if (mHandBarSymbolTypeface == null) {
            mHandBarSymbolTypeface = safeLoadTypeface(assetManager, mFolder, mHandBarSymbolTypefaceFile);
        }
        if (mHandBarSuperscriptTypeface == null) {
            mHandBarSuperscriptTypeface = safeLoadTypeface(assetManager, mFolder, mHandBarSuperscriptTypefaceFile);
        }
        if (mHandBarSubscriptTypeface == null) {
            mHandBarSubscriptTypeface = safeLoadTypeface(assetManager, mFolder, mHandBarSubscriptTypefaceFile);
        }
        if (mFrequencyTypeface == null) {
            mFrequencyTypeface = safeLoadTypeface(assetManager, mFolder, mFrequencyTypefaceFile);
        }
        if (mErrorTypeface == null) {
            mErrorTypeface = safeLoadTypeface(assetManager, mFolder, mErrorTypefaceFile);
        }
        if (mSignalTypeface == null) {
            mSignalTypeface = safeLoadTypeface(assetManager, mFolder, mSignalTypefaceFile);
        }
        // Set only after every load has returned, so an exception from a loader leaves it false.
        mPrepared = true;
    }

    /**
     * File-based loader used for extracted zip themes. A null key or a missing file yields
     * DEFAULT_TYPEFACE, with a debug log or an error log respectively; otherwise the font is read
     * with createFromFile.
     */
    private static Typeface safeLoadTypeface(File folder, String typefaceFilePath) {
        if (typefaceFilePath == null) {
            AppLog.debug(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Typeface not set, loading default one.", folder.getName())
            );
            return DEFAULT_TYPEFACE;
        }
        File typefaceFile = new File(folder, typefaceFilePath);
        if (!typefaceFile.exists()) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Typeface file '%s' not found, loading default one.", folder.getName(), typefaceFilePath),
                    null
            );
            return DEFAULT_TYPEFACE;
        }
        return Typeface.createFromFile(typefaceFile);
    }

    /**
     * Asset-based loader that decodes twice: first with inJustDecodeBounds to read the size
     * without allocating pixels, then again with a sample size. A null key gives null, and an
     * asset that cannot be opened gives DEFAULT_BITMAP. The second open can still throw
     * IOException to the caller.
     */
    private static Bitmap safeLoadBitmap(AssetManager assetManager, String folder, String bitmapFilePath) throws IOException {
        if (bitmapFilePath == null) {
            return null;
        }
        String themeName = folder.substring(folder.lastIndexOf("/") + 1);
        InputStream inputStream1 = null;
        try {
            inputStream1 = assetManager.open(String.format("%s/%s", folder, bitmapFilePath));
        } catch (IOException e) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Bitmap file '%s' not found, loading default one.", themeName, bitmapFilePath),
                    null
            );
            return DEFAULT_BITMAP;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream1, null, options);
        try {
            inputStream1.close();
        } catch (Exception ignore) {}
        // The bounds-only decode has consumed the first stream, so a fresh stream is opened for
        // the real decode.
        inputStream1 = assetManager.open(String.format("%s/%s", folder, bitmapFilePath));

        // The longer screen side is the limit for both dimensions, so an image fits whether the
        // screen is upright or sideways.
        int screenSize = Math.max(SCREEN_WIDTH, SCREEN_HEIGHT);

        // Double the sample size until the decoded image fits the larger screen side
        int scale = 1;
        // Example with a 1080x2340 screen, giving a limit of 2340, and a 5000x3000 image: scale 1
        // fails on 5000, scale 2 fails on 2500, and scale 4 gives 1250x750, so inSampleSize
        // becomes 4. Doubling keeps the value a power of two, which BitmapFactory honours exactly.
        if (options.outWidth > screenSize || options.outHeight > screenSize) {
            while ((options.outWidth / scale) > screenSize || (options.outHeight / scale) > screenSize) {
                scale *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        try {
            return BitmapFactory.decodeStream(inputStream1, null, options);
        } finally {
            try {
                inputStream1.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * File-based loader used by newFromAssetsZip. A null key returns null, meaning the theme sets
     * no image, while a key naming a missing file returns DEFAULT_BITMAP, so the two cases stay
     * distinguishable.
     */
    private static Bitmap safeLoadBitmap(File folder, String bitmapFilePath) {
        if (bitmapFilePath == null) {
            return null;
        }
        File bitmapFile = new File(folder, bitmapFilePath);
        if (!bitmapFile.exists()) {
            AppLog.errorWithThrowable(
                    Theme.class.getName(),
                    String.format("Theme '%s' -> Bitmap file '%s' not found, loading default one.", folder.getName(), bitmapFilePath),
                    null
            );
            return DEFAULT_BITMAP;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions. If the file cannot be decoded, they stay at -1, the scaling
        // loop is skipped, and the final decodeFile returns null.
        BitmapFactory.decodeFile(bitmapFile.getPath(), options);

        int screenSize = Math.max(SCREEN_WIDTH, SCREEN_HEIGHT);

        // Double the sample size until the decoded image fits the larger screen side
        int scale = 1;
        // Same rule as the asset loader: an image within the limit keeps scale 1, while a
        // 4000x4000 image on a 2340 limit fails at 4000, fits at 2000, and stops at scale 2.
        if (options.outWidth > screenSize || options.outHeight > screenSize) {
            while ((options.outWidth / scale) > screenSize || (options.outHeight / scale) > screenSize) {
                scale *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(bitmapFile.getPath(), options);
    }
}
