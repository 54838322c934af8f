package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import binding.ClickListener;
import binding.ViewFinder;

/**
 * Binds PracticeSessionsFragment's views and its leaderboards click handler from source.
 */
public class PracticeSessionsFragment_ViewBinding implements Unbinder {
  private PracticeSessionsFragment target;

  private View viewLeaderboardsButton;

  public PracticeSessionsFragment_ViewBinding(final PracticeSessionsFragment target, View source) {
    this.target = target;

    View view;
    // A single lookup gives both the Button field and the view whose clicks go to
    // viewLeaderboardsButtonClicked.
    view = ViewFinder.findRequiredView(source, R.id.viewLeaderboardsButton, "field 'mViewLeaderboardsButton' and method 'viewLeaderboardsButtonClicked'");
    target.mViewLeaderboardsButton = ViewFinder.castView(view, R.id.viewLeaderboardsButton, "field 'mViewLeaderboardsButton'", Button.class);
    viewLeaderboardsButton = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(
        android.view.View v) {
        target.viewLeaderboardsButtonClicked();
      }
    });
    // These three are bound as plain Views. The fragment passes them into PracticeSessionManager's
    // constructor.
    target.mPracticeSessionButton = ViewFinder.findRequiredView(source, R.id.practiceSessionButton, "field 'mPracticeSessionButton'");
    target.mPracticeSessionTimer = ViewFinder.findRequiredView(source, R.id.practiceSessionTimer, "field 'mPracticeSessionTimer'");
    target.mPracticeSessionRecording = ViewFinder.findRequiredView(source, R.id.practiceSessionRecording, "field 'mPracticeSessionRecording'");
    target.mTotalSessionsText = ViewFinder.findRequiredViewAsType(source, R.id.totalSessionsText, "field 'mTotalSessionsText'", TextView.class);
    target.mTotalDurationText = ViewFinder.findRequiredViewAsType(source, R.id.totalDurationText, "field 'mTotalDurationText'", TextView.class);
    target.mTotalDivider = ViewFinder.findRequiredView(source, R.id.totalDivider, "field 'mTotalDivider'");
    target.mSessionsList = ViewFinder.findRequiredViewAsType(source, R.id.sessionsList, "field 'mSessionsList'", RecyclerView.class);
    // The ad container is bound here as well. After binding, the fragment's null checks on it
    // always pass.
    target.mAdViewContainer = ViewFinder.findRequiredViewAsType(source, R.id.adViewContainer, "field 'mAdViewContainer'", ViewGroup.class);
  }
}
