/*
 * Shows a grid of themes, which can include one native ad, and applies a theme the user confirms
 * in ApplyThemeActivity. onCreateView starts two independent loads: an AsyncTask that reads all
 * themes, and an optional native ad. Each load sets its own flag, and refreshThemesList fills the
 * grid only once both flags are true, whichever finishes last. Picking a theme opens
 * ApplyThemeActivity with request code 0. A successful result applies the theme on a later
 * main-thread turn, then finishes and restarts the activity.
 */
package com.ralletix.dsp.datuner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.activities.ApplyThemeActivity;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.adapters.ThemesAdapter;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.AdManager;
import ads.NativeAdLoader;

import app.ads.AdUnitIds;
import app.prefs.AppPreferences;

import app.tuner.dsp.AppLog;

public class ThemesFragment extends Fragment {

  @BindView(R.id.progress)
  ProgressBar mProgress;
  @BindView(R.id.themesList)
  RecyclerView mThemesList;
  private ThemesAdapter adapter;
  /**
   * These are reset to false in onCreateView and set by the two loads. refreshThemesList returns
   * early until both are true.
   */
  private boolean themesLoaded;
  private boolean adReady;
  private List<Theme> themes;
  private NativeAdLoader nativeAdLoader;
  private Theme selectedTheme;
  private LoadThemesTask loadTask;
  /**
   * Start time of the theme load, used only to log how long it took.
   */
  private long loadStartMillis;

  public static ThemesFragment newInstance() {
    return new ThemesFragment();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 0 matches startApplyThemeActivity. The result must also carry the theme name
    // extra to be applied.
    if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXTRA_THEME_NAME")) {
      String themeName = data.getStringExtra("EXTRA_THEME_NAME");
      try {
        final Theme theme = ThemeManager.getInstance(requireContext())
          .getTheme(themeName);
        // The Handler posts to the looper of the calling thread, so applyTheme runs after
        // onActivityResult returns rather than inside it.
        new Handler().post(() -> applyThemeDeferred(theme));
      } catch (IOException e) {
        AppLog.errorWithThrowable(getClass().getName(), String.format("Could not load theme %s to apply!", themeName), e);
      }
    }
  }

  private void applyThemeDeferred(Theme theme) {
    applyTheme(theme);
  }

  private void onThemeSelected(Theme theme) {
    // Compared by reference, so picking the theme already in use opens nothing.
    if (theme == selectedTheme) {
      return;
    }

    startApplyThemeActivity(theme);
  }

  private void startApplyThemeActivity(Theme theme) {
    Intent intent = ApplyThemeActivity.createIntent(requireContext(),
      false, theme);
    startActivityForResult(intent, 0);
  }

  private void applyTheme(Theme theme) {
    Activity activity = requireActivity();
    MainActivity.getInstance().applyTheme(activity, MainActivity.getInstance().getPrefs(), theme);

    // The current activity is finished and MainActivity is started again, so the new theme is used
    // when the screens are recreated.
    activity.finish();
    activity.startActivity(MainActivity.createIntent(activity));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_themes, container, false);
    ButterKnife.bind(this, view);

    Context context = requireContext();
    selectedTheme = AppPreferences.getCurrentTheme();

    themesLoaded = false;
    adReady = false;

    adapter = new ThemesAdapter(this, selectedTheme, t -> onThemeSelected(t));

    mThemesList.setLayoutManager(new GridLayoutManager(requireContext(),
      getResources().getInteger(R.integer.themes_grid_span_count)));
    mThemesList.setAdapter(adapter);
    mThemesList.setHasFixedSize(true);

    view.setBackgroundColor(selectedTheme.mBackgroundColorInt);

    mProgress.setIndeterminateTintList(ColorStateList.valueOf(selectedTheme.mAccentColorInt));

    loadStartMillis = System.currentTimeMillis();

    mProgress.setVisibility(View.VISIBLE);
    loadTask = new LoadThemesTask(context);
    loadTask.execute();

    // Without a native ad there is nothing to wait for, so adReady is set at once, and the grid
    // waits only on the theme load.
    final boolean showNativeAd = (!AppPreferences.isProUnlocked() && AppPreferences.isShowThemesNativeAd());

    if (showNativeAd) {
      nativeAdLoader = AdManager.createNativeAdLoader(getContext(),
        AdUnitIds.themesNativeAdId, new NativeAdLoader.NativeAdLoadListener() {
        @Override
        public void onNativeAdLoaded() {
          // A failed ad load also sets adReady, so the grid still appears, just without the ad.
          adReady = true;
          refreshThemesList();
        }

        @Override
        public void onNativeAdFailedToLoad(LoadAdError loadAdError) {
          adReady = true;
          refreshThemesList();
        }
      });

      nativeAdLoader.loadAd();

    } else {
      adReady = true;
      refreshThemesList();
    }

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (loadTask != null) {
      // cancel(true) makes the task skip onPostExecute, so a finished load cannot touch a
      // destroyed view.
      loadTask.cancel(true);
      loadTask = null;
    }

    if (nativeAdLoader != null) {
      nativeAdLoader.destroy();
      nativeAdLoader = null;
    }
  }

  private void refreshThemesList() {
    // Runs only once both inputs are ready, and only while isAdded() is true and neither
    // isRemoving() nor isDetached() is.
    if (!isAdded() || isRemoving() || isDetached() || !themesLoaded || !adReady) {
      return;
    }

    List<Object> items = new ArrayList<>(themes);

    // Stays 0 when no theme name matches case-insensitively, so the grid then scrolls to the top.
    int selectedItemId = 0;
    for (int i = 0; items.size() > i; i++) {
      Object item = items.get(i);
      if (item instanceof Theme) {
        Theme theme = (Theme) item;
        if (theme.mName.equalsIgnoreCase(selectedTheme.mName)) {
          selectedItemId = i;
          break;
        }
      }
    }
    // The scroll target is found before the ad is inserted, so it still points at the current
    // theme.
    mThemesList.scrollToPosition(selectedItemId);

    NativeAd nativeAd = null;
    if (nativeAdLoader != null) {
      nativeAd = nativeAdLoader.getNativeAd();
    }

    // the native ad goes right after the current theme
    if (nativeAd != null && items.size() > 0) {
      int pos = selectedItemId + 1;
      items.add(pos, nativeAd);
    }

    adapter.setItems(items);
    adapter.setCurrentThemeName(selectedTheme.mName);
    adapter.setSelectedThemeName(selectedTheme.mName);
    adapter.notifyDataSetChanged();

    mProgress.setVisibility(View.GONE);

    // The grid is made transparent and then faded in over the platform's long animation time,
    // replacing the progress bar.
    mThemesList.setAlpha(0f);
    mThemesList.animate()
      .alpha(1f)
      .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
      .start();
  }

  private class LoadThemesTask extends AsyncTask<Void, Void, List<Theme>> {

    private Context context;

    LoadThemesTask(Context context) {
      this.context = context;
    }

    @Override
    protected List<Theme> doInBackground(Void... voids) {
      List<Theme> themes = null;
      try {
        themes = ThemeManager.getInstance(context).loadAllThemes();
      } catch (IOException e) {
        AppLog.errorWithThrowable(getClass().getName(), "Could not load themes!", e);
        // A read failure gives an empty list, so the load still completes and the spinner is
        // hidden.
        themes = new ArrayList<>();
      }
      return themes;
    }

    @Override
    protected void onPostExecute(List<Theme> themeList) {
      // A result that arrives after cancellation, or once the fragment is no longer added, is
      // dropped.
      if (isCancelled() || !isAdded() || isRemoving() || isDetached()) {
        return;
      }

      themes = themeList;
      themesLoaded = true;
      refreshThemesList();

      AppLog.debug(getClass().getName(),
        String.format(Locale.getDefault(), "Themes loading time: %d ms", (System.currentTimeMillis() - loadStartMillis)));
    }
  }
}
