/*
 * Drives the practice sessions screen by wrapping a PracticeSessionManager built in onCreateView
 * around the recording controls. onCreateView then themes the views, builds the list adapter and
 * registers for manager events. Adapter callbacks go through the static callPlay, callSend and
 * callShare helpers into the private play, send and share methods. Manager events re-sort the
 * sessions and rebuild the totals, or refresh the one row whose playback changed. Call order
 * matters: the manager and adapter must exist before updateTotals, the banner is loaded on each
 * onResume, playback stops in onPause, and onDestroyView tears everything down in reverse.
 */
package com.ralletix.dsp.datuner.fragments;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.adapters.PracticeSessionsAdapter;
import com.ralletix.dsp.datuner.utils.PracticeSession;
import com.ralletix.dsp.datuner.utils.PracticeSessionManager;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

import app.ads.AdUnitIds;
import app.prefs.AppPreferences;

/**
 * Lists practice sessions with their totals and offers play, send and share for each one.
 * Optionally shows a bottom banner ad. It stays registered as a PracticeSessionManager listener
 * until onDestroyView.
 */
public class PracticeSessionsFragment extends Fragment implements PracticeSessionManager.Listener {

  /**
   * These fields are filled by the matching generated binding class when ButterKnife.bind runs in
   * onCreateView.
   */
  @BindView(R.id.viewLeaderboardsButton)
  Button mViewLeaderboardsButton;
  @BindView(R.id.practiceSessionButton)
  View mPracticeSessionButton;
  @BindView(R.id.practiceSessionTimer)
  View mPracticeSessionTimer;
  @BindView(R.id.practiceSessionRecording)
  View mPracticeSessionRecording;
  @BindView(R.id.totalSessionsText)
  TextView mTotalSessionsText;
  @BindView(R.id.totalDurationText)
  TextView mTotalDurationText;
  @BindView(R.id.totalDivider)
  View mTotalDivider;
  @BindView(R.id.sessionsList)
  RecyclerView mSessionsList;
  @BindView(R.id.adViewContainer)
  ViewGroup mAdViewContainer;
  /**
   * Created fresh in each onCreateView, then released and set to null in onDestroyView; onPause
   * and the listener callbacks dereference it without a null check.
   */
  private PracticeSessionManager sessionManager;
  private Theme theme;
  private PracticeSessionsAdapter sessionsAdapter;

  /**
   * Stays null unless the container exists and the banner preference was on in onCreateView.
   */
  private AdView adView;


  /**
   * Orders sessions by start time, latest first, by negating Long.compare. For example, start
   * times 100 and 200 give Long.compare of -1, negated to 1, so the 200 session sorts ahead.
   * Negation cannot overflow because Long.compare returns only -1, 0 or 1.
   */
  private static int compareByDurationDesc(PracticeSession session, PracticeSession other) {
    return -Long.compare(session.getStartTime(), other.getStartTime());
  }

  public static PracticeSessionsFragment newInstance() {
    return new PracticeSessionsFragment();
  }

  /**
   * Works as a toggle. Playing the session that is already playing just stops it; playing another
   * session stops the current one first, then starts the new one. The match is by reference, not
   * by equals.
   */
  private void play(PracticeSession session) {
    PracticeSession currPlaying = sessionManager.getPlayingSession();
    boolean startPlayback = true;
    if (currPlaying == session) {
      startPlayback = false;
    }

    if (currPlaying != null) {
      stopPlayback();
    }

    if (!startPlayback) {
      return;
    }

    sessionManager.startPlayback(session);
  }

  private void send(PracticeSession session) {
    // Sending needs the pro state; without it the manager's upgrade prompt is shown instead.
    if (AppPreferences.isPro()) {
      sessionManager.sendSession(session);
    } else {
      sessionManager.showUpgradePrompt();
    }
  }

  /**
   * adView exists only if the banner preference was on when onCreateView ran, so it can still be
   * null here even when showAd is true. When no ad should show, the container is hidden.
   */
  private void loadAd() {
    if (mAdViewContainer == null) {
      return;
    }

    // This check uses isProUnlocked together with the banner preference, unlike send, which checks
    // isPro.
    boolean showAd = (!AppPreferences.isProUnlocked() && AppPreferences.isShowPracticeSessionsBottomBanner());

    if (showAd) {
      if (adView != null) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
      }
    } else {
      mAdViewContainer.setVisibility(View.GONE);
    }
  }


  private void share(PracticeSession session) {
    sessionManager.shareSession(session);
  }

  private void stopPlayback() {
    sessionManager.stopPlayback();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Logged each time the view is created, so returning to this screen logs the event again.
    App.getAnalytics().logEvent("practice_sessions_opened");

    View view = inflater.inflate(R.layout.fragment_practice_sessions, container, false);
    ButterKnife.bind(this, view);

    theme = AppPreferences.getCurrentTheme();

    // The manager gets the activity and the three recording views, and it reads the theme colours.
    sessionManager = new PracticeSessionManager(requireActivity(), theme,
      mPracticeSessionButton, mPracticeSessionTimer, mPracticeSessionRecording);

    view.setBackgroundColor(theme.mPracticeSessionBackgroundColorInt);
    ViewCompat.setBackgroundTintList(mViewLeaderboardsButton, ColorStateList.valueOf(theme.mButtonColorInt));
    mViewLeaderboardsButton.setTextColor(theme.mButtonTextColorInt);
    // mutate() gives this drawable its own state, so tinting it does not change other drawables
    // loaded from the same resource.
    Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_practice_sessions).mutate();
    DrawableCompat.setTint(icon, theme.mButtonTextColorInt);
    mViewLeaderboardsButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    mTotalSessionsText.setTextColor(theme.mPracticeSessionAccentColorInt);
    mTotalDurationText.setTextColor(theme.mPracticeSessionAccentColorInt);
    ViewCompat.setBackgroundTintList(mTotalDivider, ColorStateList.valueOf(theme.mPracticeSessionAccentColorInt));

    sessionsAdapter = new PracticeSessionsAdapter(theme, new PracticeSessionsAdapter.PracticeSessionListener() {
      @Override
      public void onSessionOptionsClicked(PracticeSession session, View anchor) {
        // A session that is not recording goes straight to share. A recording session gets a popup
        // with play, send and share.
        if (!session.isRecording()) {
          callShare(PracticeSessionsFragment.this, session);
        } else {
          PopupMenu popup = new PopupMenu(getContext(), anchor);
          popup.inflate(R.menu.practice_session);
          // The lambda's boolean tells PopupMenu whether the item click was handled.
          popup.setOnMenuItemClickListener(item -> handleMenuItem(session, item));
          popup.show();
        }
      }

      private boolean handleMenuItem(PracticeSession session, MenuItem menuItem) {
        // Reports the click as unhandled, and does nothing, when isAdded() is false or either
        // isDetached() or isRemoving() is true.
        if (!isAdded() || isDetached() || isRemoving()) {
          return false;
        }

        switch (menuItem.getItemId()) {
          case R.id.play: {
            callPlay(PracticeSessionsFragment.this, session);
            return true;
          }
          case R.id.send: {
            callSend(PracticeSessionsFragment.this, session);
            return true;
          }
          case R.id.share: {
            callShare(PracticeSessionsFragment.this, session);
            return true;
          }
          default:
            return false;
        }
      }

      @Override
      public void onSessionPlayClicked(PracticeSession session) {
        callPlay(PracticeSessionsFragment.this, session);
      }
    });

    mSessionsList.setLayoutManager(new LinearLayoutManager(requireContext()));
    mSessionsList.setAdapter(sessionsAdapter);
    mSessionsList.setHasFixedSize(true);

    // The registration is static, so it must be matched by unregisterListener in onDestroyView;
    // otherwise the manager would keep calling this fragment after its view is gone.
    PracticeSessionManager.registerListener(this);
    // Runs after the adapter is set, because updateTotals passes the sorted list to it.
    updateTotals();

    // The banner is only built and attached here. Its container becomes visible in onAdLoaded, and
    // the request itself is sent later, from loadAd in onResume.
    if (mAdViewContainer != null && AppPreferences.isShowPracticeSessionsBottomBanner()) {
      adView = new AdView(getContext());
      mAdViewContainer.addView(adView);
      adView.setAdUnitId(AdUnitIds.practiceSessionsBannerId);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          mAdViewContainer.setVisibility(View.VISIBLE);
        }
      });
    }

    return view;
  }

  /**
   * Nothing on this screen reacts to a session starting.
   */
  @Override
  public void onSessionStarted() {
  }

  @Override
  public void onResume() {
    super.onResume();
    loadAd();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Destroy the banner before the manager goes away. The null check covers views created without
    // the banner preference.
    if (adView != null) {
      adView.destroy();
    }

    PracticeSessionManager.unregisterListener(this);

    if (sessionManager != null) {
      sessionManager.release();
    }
    // Nulling the manager means a later view creation always builds a new one.
    sessionManager = null;
  }

  @OnClick(R.id.viewLeaderboardsButton)
  public void viewLeaderboardsButtonClicked() {
  }

  @Override
  public void onPlaybackStateChanged(PracticeSession session, boolean playbackActive) {
    // Highlights the playing session, and clears the highlight when playback stops.
    sessionsAdapter.setSelectedSession(playbackActive ? session : null);

    // Only the changed row is redrawn; a session not in the list (index -1) skips the redraw.
    int index = sessionManager.getSessions().indexOf(session);
    if (index >= 0) {
      sessionsAdapter.notifyItemChanged(index);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen stops any playback so audio does not go on in the background.
    if (sessionManager.getPlayingSession() != null) {
      stopPlayback();
    }
  }

  @Override
  public void onSessionsChanged() {
    updateTotals();
  }

  private void updateTotals() {
    List<PracticeSession> sessions = sessionManager.getSessions();
    // Sorts the list returned by getSessions in place, latest start first.
    Collections.sort(sessions, PracticeSessionsFragment::compareByDurationDesc);

    // The count is passed twice: once to choose the plural form and once as the format argument.
    mTotalSessionsText.setText(getResources()
      .getQuantityString(R.plurals.practice_challenge_leaderboards_total_sessions_pattern,
      sessions.size(), sessions.size()));
    long totalSecs = 0;
    for (PracticeSession session : sessions) {
      totalSecs += session.getDurationSeconds();
    }
    // Worked example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5
    // seconds, so all three parts show, separated by spaces. For exactly 3600 seconds only the
    // hour part shows.
    long hours = totalSecs / (60 * 60);
    long mins = (totalSecs % (60 * 60)) / 60;
    long secs = totalSecs % 60;
    StringBuilder durationText = new StringBuilder();
    if (hours > 0) {
      durationText.append(getString(R.string.practice_challenge_hr_short_pattern, hours));
    }
    if (mins > 0) {
      if (durationText.length() > 0) {
        durationText.append(" ");
      }
      durationText.append(getString(R.string.practice_challenge_min_short_pattern, mins));
    }
    // The seconds part is also written when nothing else was, so an empty or all-zero total still
    // shows 0 seconds instead of blank text.
    if (secs > 0 || durationText.length() == 0) {
      if (durationText.length() > 0) {
        durationText.append(" ");
      }
      durationText.append(getString(R.string.practice_challenge_sec_short_pattern, secs));
    }
    mTotalDurationText.setText(durationText.toString());

    // refresh all cards
    sessionsAdapter.setSessions(sessions);
    // A full refresh, because sorting can move any row.
    sessionsAdapter.notifyDataSetChanged();
  }

  /**
   * These static helpers let the adapter callbacks reach the private play, send and share through
   * PracticeSessionsFragment.this.
   */
  static void callPlay(PracticeSessionsFragment fragment, PracticeSession session) {
    fragment.play(session);
  }

  static void callSend(PracticeSessionsFragment fragment, PracticeSession session) {
    fragment.send(session);
  }

  static void callShare(PracticeSessionsFragment fragment, PracticeSession session) {
    fragment.share(session);
  }
}
