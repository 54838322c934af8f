/*
 * Keeps one process-wide list of theme folder names from the "themes" assets directory and loads
 * Theme objects from those folders on request, caching each by lower-cased name. getTheme matches
 * a requested name against the folder names, ignoring case, and falls back to the "default"
 * folder. loadAllThemes calls getTheme once per listed folder, in listing order.
 */
package com.ralletix.dsp.datuner.utils;

import android.content.Context;

import app.tuner.dsp.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {

    private static ThemeManager instance;

    /**
     * The context matters only on the first call; later calls return the existing instance.
     */
    public static ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager(context);
        }
        return instance;
    }

    private Map<String, Theme> themeCache = new HashMap<>();
    private List<String> themeNames = new ArrayList<>();

    private Context context;

    private ThemeManager(Context context) {
        // The application context lets the singleton outlive any Activity passed in without
        // holding on to it.
        this.context = context.getApplicationContext();

        try {
            String[] fileList = this.context.getAssets().list("themes");

            if (fileList == null) {
                return;
            }

            // A listing may also name the files inside the theme folders (Robolectric's does), so
            // each theme is the part before the first '/', taken once.
            for (String file : fileList) {
                String name = file.split("/")[0];
                if (!themeNames.contains(name)) themeNames.add(name);
            }
        }
        catch (IOException e) {
            AppLog.errorWithThrowable(getClass().getName(), "Could not load themes!", e);
        }

    }

    public List<Theme> loadAllThemes() throws IOException {

        List<Theme> themes = new ArrayList<>();

        for (String themeName : themeNames) {
            themes.add(getTheme(themeName));
        }

        return themes;
    }

    public Theme getTheme(String themeName) throws IOException {

        // "Dark" and "dark" share one cache entry, and either finds the asset folder "Dark".
        themeName = themeName.toLowerCase();

        if (themeCache.get(themeName) != null)
            return themeCache.get(themeName);

        // A name with no matching folder loads "themes/default": "Neon" is cached under "neon"
        // with mIsDefault false. When several folders match, the last one in the list wins.
        String jsonFile = "default";
        for (String name : themeNames) {
            if (name.equalsIgnoreCase(themeName)) jsonFile = name;
        }
        Theme theme = Theme.newFromAssetsFolder(context,
                String.format("themes/%s", jsonFile)
        );
        theme.mIsDefault = themeName.equals("default");

        themeCache.put(themeName, theme);
        return theme;
    }

    public Theme getDefaultTheme() throws IOException {
        return getTheme("default");
    }

}
