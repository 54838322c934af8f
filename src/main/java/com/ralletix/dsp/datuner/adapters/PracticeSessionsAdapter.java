/*
 * Shows practice sessions in a RecyclerView, one row each, with an icon, the long-form start date,
 * a compact duration and a share button. The owner fills the rows with setSessions and marks the
 * playing session with setSelectedSession. Neither call notifies the adapter, so rows change only
 * after the owner notifies it. Each bind compares the row's session with the selected one by
 * reference. The matching row gets a playing icon, and its share button becomes a stop button.
 * Clicks go back through PracticeSessionListener: play and stop go to onSessionPlayClicked, and
 * share goes to onSessionOptionsClicked with the button as the anchor view.
 */
package com.ralletix.dsp.datuner.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.utils.PracticeSession;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PracticeSessionsAdapter extends RecyclerView.Adapter<PracticeSessionsAdapter.PracticeSessionViewHolder> {

    /**
     * Owned copy of the caller's list: setSessions replaces its contents, so later changes to the
     * caller's list do not reach the rows.
     */
    private final List<PracticeSession> sessions = new ArrayList<>();
    private final PracticeSessionListener listener;
    private final Theme theme;
    /**
     * Compared with == in bindSession, so it must be the same instance as an entry in sessions; an
     * equal but distinct object marks no row. Null marks no row.
     */
    private PracticeSession selectedSession;

    public interface PracticeSessionListener {
        void onSessionOptionsClicked(PracticeSession session, View sharedView);
        void onSessionPlayClicked(PracticeSession session);
    }

    public PracticeSessionsAdapter(Theme theme, PracticeSessionListener listener) {
        this.theme = theme;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an id follows the slot, not the session, when the list
        // changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @Override
    public void onBindViewHolder(PracticeSessionViewHolder holder, int position) {
        final PracticeSession session = sessions.get(position);
        PracticeSessionViewHolder.bind(holder, session);
    }

    @Override
    public PracticeSessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View holderView = inflater.inflate(R.layout.item_practice_session, parent, false);
        return new PracticeSessionViewHolder(holderView);
    }

    /**
     * Not static, because it reads the adapter's theme, listener and selectedSession.
     */
    class PracticeSessionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.icon)
        ImageView mIcon;

        @BindView(R.id.dateText)
        TextView mDateText;

        @BindView(R.id.durationText)
        TextView mDurationText;

        @BindView(R.id.share)
        ImageView mShare;

        PracticeSessionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Text colours come from the adapter's theme and are set once per holder, since they
            // do not depend on the bound session.
            mDateText.setTextColor(theme.mPracticeSessionTextColorInt);
            mDurationText.setTextColor(theme.mPracticeSessionTextColorInt);
        }

        static void bind(PracticeSessionViewHolder viewHolder, PracticeSession session) {
            viewHolder.bindSession(session);
        }

        private void onIconClicked(PracticeSession session, View v) {
            listener.onSessionPlayClicked(session);
        }

        private void onStopClicked(PracticeSession session, View v) {
            listener.onSessionPlayClicked(session);
        }

        private void onShareClicked(PracticeSession session, View v) {
            listener.onSessionOptionsClicked(session, mShare);
        }

        private void bindSession(final PracticeSession session) {
            // Icon
            final int iconResId;
            // Reference check against the selected session, repeated for the button below so the
            // icon and the button stay consistent.
            if (session == selectedSession) {
                iconResId = R.drawable.ic_recording_session_playing_item;
            }
            else {
                iconResId = session.isRecording() ?
                        R.drawable.ic_recording_session_item :
                        R.drawable.ic_practice_session_item;
            }
            mIcon.setImageResource(iconResId);

            // Date
            final Date date = new Date(session.getStartTime());
            final String dateString = DateFormat
                    .getDateInstance(DateFormat.LONG)
                    .format(date);
            mDateText.setText(dateString);

            // Duration
            final long totalSeconds = session.getDurationSeconds();
            // Splits the total into parts, for example 3725 s gives 1 h, 2 min and 5 s, and 120 s
            // gives 0 h, 2 min and 0 s.
            final long hours = totalSeconds / 3600;
            final long minutes = (totalSeconds % 3600) / 60;
            final long seconds = totalSeconds % 60;
            final StringBuilder durationStringBuilder = new StringBuilder();
            // Zero parts are left out and the kept parts are joined by single spaces, so 120 s
            // shows only the minutes text.
            if (hours > 0) {
                final String hrString = mDurationText.getResources().getString(
                        R.string.practice_challenge_hr_short_pattern, hours);
                durationStringBuilder.append(hrString);
            }
            if (minutes > 0) {
                if (durationStringBuilder.length() > 0) {
                    durationStringBuilder.append(" ");
                }
                final String minutesString = mDurationText.getResources().getString(
                        R.string.practice_challenge_min_short_pattern, minutes);
                durationStringBuilder.append(minutesString);
            }
            // The seconds part is forced when nothing else was added, so a zero-length session
            // still shows a seconds text for 0 instead of an empty string.
            if (seconds > 0 || durationStringBuilder.length() == 0) {
                if (durationStringBuilder.length() > 0) {
                    durationStringBuilder.append(" ");
                }
                final String secondsString = mDurationText.getResources().getString(
                        R.string.practice_challenge_sec_short_pattern, seconds);
                durationStringBuilder.append(secondsString);
            }
            final String durationString = durationStringBuilder.toString();
            mDurationText.setText(durationString);

            // Share/stop button
            final int shareIconResId;
            if (session == selectedSession) {
                shareIconResId = R.drawable.ic_recording_session_stop;
            }
            else {
                shareIconResId = R.drawable.ic_practice_session_share;
            }
            mShare.setImageResource(shareIconResId);

            // Click handlers
            if (session.isRecording()) {
                mIcon.setOnClickListener((View v) -> { onIconClicked(session, v); });
            }
            else {
                mIcon.setOnClickListener(null);
            }
            // On the selected row the button acts as stop. Both stop and icon clicks go to
            // onSessionPlayClicked.
            if (session == selectedSession) {
                // The stop handler also reports through onSessionPlayClicked, so the listener
                // tells play from stop by its own notion of the selected session.
                mShare.setOnClickListener((View v) -> { onStopClicked(session, v); });
            }
            else {
                // The share handler passes mShare as the shared view, so the listener can anchor
                // its options to the button.
                mShare.setOnClickListener((View v) -> { onShareClicked(session, v); });
            }

        }
    }

    /**
     * Replaces every row at once. A null list throws from addAll before any row is added, but
     * after the old rows are cleared.
     */
    public void setSessions(List<PracticeSession> sessions) {
        this.sessions.clear();
        this.sessions.addAll(sessions);
    }

    public void setSelectedSession(PracticeSession selectedSession) {
        this.selectedSession = selectedSession;
    }

}
