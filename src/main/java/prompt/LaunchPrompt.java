/*
 * Builds a rating prompt with with(activity), optional setThreshold and setInterval, then start().
 * start counts the launch in the LaunchPrompt preferences under launches, first_launch and done,
 * and shows a three-button AlertDialog once both limits are met. Closing the dialog without a
 * button keeps the counts, so it shows again at the next start.
 */
package prompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.cyrolin.dsp.datuna.R;

/**
 * Asks for a store rating once the app was launched at least threshold times and interval days
 * have passed since the first launch. "Later" starts the count again; rating or "No thanks" end it.
 */
public class LaunchPrompt {

    private static final String PREFS = "LaunchPrompt";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private int threshold = 10;
    /**
     * Defaults are ten launches and ten days.
     */
    private int interval = 10;

    private LaunchPrompt(Activity activity) {
        this.activity = activity;
    }

    public static LaunchPrompt with(Activity activity) {
        return new LaunchPrompt(activity);
    }

    public LaunchPrompt setThreshold(int launches) {
        threshold = launches;
        return this;
    }

    public LaunchPrompt setInterval(int days) {
        interval = days;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only the first start stores now as the first launch; later ones keep the saved time.
        long first = prefs.getLong("first_launch", now);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("first_launch", first).putInt("launches", launches).apply();
        // DAY_MS is long, so the product is computed as long. With the defaults, 10 * 86,400,000 =
        // 864,000,000 ms must have passed and launches must have reached 10.
        if (launches < threshold || now - first < interval * DAY_MS) {
            return;
        }
        // Later removes both counters, so the next start counts as launch 1 with a new first time.
        // Rate and No thanks set done, which makes every later start return at the check above.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.launch_prompt_title)
                .setMessage(R.string.launch_prompt_message)
                .setPositiveButton(R.string.launch_prompt_rate, (d, w) -> rate(prefs))
                .setNeutralButton(R.string.launch_prompt_later, (d, w) -> prefs.edit().remove("launches").remove("first_launch").apply())
                .setNegativeButton(R.string.launch_prompt_never, (d, w) -> prefs.edit().putBoolean("done", true).apply())
                .show();
    }

    private void rate(SharedPreferences prefs) {
        prefs.edit().putBoolean("done", true).apply();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
