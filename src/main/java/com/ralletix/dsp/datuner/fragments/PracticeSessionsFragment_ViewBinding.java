/*
 * Fills a PracticeSessionsFragment's view fields from an inflated layout and sends clicks on the
 * leaderboards button to viewLeaderboardsButtonClicked, which has an empty body. Every lookup is
 * required, so a layout missing any id makes Butter Knife throw an exception that quotes the
 * description. That includes the ad container, even though the fragment null-checks it.
 */
package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrolin.dsp.datuna.R;


public class PracticeSessionsFragment_ViewBinding implements Unbinder {
  private PracticeSessionsFragment target;

  /**
   * Holds the button that got the click listener, alongside the fragment's typed field for it.
   */
  private View viewLeaderboardsButton;

  public PracticeSessionsFragment_ViewBinding(final PracticeSessionsFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.viewLeaderboardsButton, "field 'mViewLeaderboardsButton' and method 'viewLeaderboardsButtonClicked'");
    target.mViewLeaderboardsButton = Utils.castView(view, R.id.viewLeaderboardsButton, "field 'mViewLeaderboardsButton'", Button.class);
    viewLeaderboardsButton = view;
    // The debouncing listener lets doClick run only for clicks it does not drop as rapid repeats.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View v) {
        target.viewLeaderboardsButtonClicked();
      }
    });
    // These three views are kept as plain View, with no cast, because the fragment passes them to
    // PracticeSessionManager as is.
    target.mPracticeSessionButton = Utils.findRequiredView(source, R.id.practiceSessionButton, "field 'mPracticeSessionButton'");
    target.mPracticeSessionTimer = Utils.findRequiredView(source, R.id.practiceSessionTimer, "field 'mPracticeSessionTimer'");
    target.mPracticeSessionRecording = Utils.findRequiredView(source, R.id.practiceSessionRecording, "field 'mPracticeSessionRecording'");
    target.mTotalSessionsText = Utils.findRequiredViewAsType(source, R.id.totalSessionsText, "field 'mTotalSessionsText'", TextView.class);
    target.mTotalDurationText = Utils.findRequiredViewAsType(source, R.id.totalDurationText, "field 'mTotalDurationText'", TextView.class);
    target.mTotalDivider = Utils.findRequiredView(source, R.id.totalDivider, "field 'mTotalDivider'");
    target.mSessionsList = Utils.findRequiredViewAsType(source, R.id.sessionsList, "field 'mSessionsList'", RecyclerView.class);
    target.mAdViewContainer = Utils.findRequiredViewAsType(source, R.id.adViewContainer, "field 'mAdViewContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    // Clears only the fragment reference; the bound fields and the listener stay set.
    target = null;
  }
}
