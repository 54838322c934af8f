/*
 * Builds the launch intent for the go_pro2 paywall. Once prices are updated, it picks purchase or
 * rewarded-ad mode and fills the buttons, title and legal text from remote config, falling back to
 * string resources. The overrides give BaseGoProActivity its layout, event prefix and the config
 * key for the rewarded period length. The same placement names the ad in the config check and in
 * the registry cleanup.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ads.RewardedAdRegistry;
import app.ads.AdUnitIds;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.SafeLinkMovementMethod;
import com.ralletix.dsp.datuner.views.GoProButton;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Paywall "go_pro2": a title and one button, the purchase or, with go_pro2_button_mode RewardedAd,
 * an ad that unlocks pro for go_pro2_rewarded_period_length. Its views beyond the shared ones are
 * looked up here (the shared binding is BaseGoProActivity's).
 */
public class GoPro2Activity extends BaseGoProActivity
{
    private static final String REWARDED_PLACEMENT = AdUnitIds.goProRewardedAdUnitId;

    public static Intent newIntent(Context context, String offeringId, String source, boolean refreshConfig)
    {
        Intent intent = new Intent(context, GoPro2Activity.class);
        // Extra keys are plain strings, so they must match those read by BaseGoProActivity.
        intent.putExtra("EXTRA_SOURCE", source);
        intent.putExtra("EXTRA_OFFERING_ID", offeringId);
        intent.putExtra("REFRESH_CONFIG", refreshConfig);
        return intent;
    }

    /**
     * The rewarded placement when the button mode is "RewardedAd", in any case; otherwise null.
     */
    public static String getRewardedPlacement(FirebaseRemoteConfig config)
    {
        if (config == null)
        {
            // With no config there is no placement, so ad mode cannot be chosen.
            return null;
        }
        // The comparison ignores case: "rewardedad" yields the placement, while "Purchase" or a
        // missing value yields null.
        return "RewardedAd".equalsIgnoreCase(FileUtils.getRawConfig(config, "go_pro2_button_mode")) ? REWARDED_PLACEMENT : null;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_go_pro2;
    }

    @Override
    protected String getEventPrefix()
    {
        return "go_pro2";
    }

    @Override
    protected String getConfigKey()
    {
        return "go_pro2_rewarded_period_length";
    }

    @Override
    protected void onPricesUpdated()
    {
        FirebaseRemoteConfig config = getRemoteConfig();
        // With rewarded ads disabled, a null placement is passed, and the boolean that
        // startBilling returns decides which button shows.
        boolean adButtonMode = startBilling(isRewardedAdDisabled() ? null : getRewardedPlacement(config));
        // Billing has already started, so without a config only the texts and buttons stay as the
        // layout defines them.
        if (config == null)
        {
            return;
        }
        GoProButton goProButton = findViewById(R.id.goProButton);
        GoProButton watchAdButton = findViewById(R.id.watchAdButton);
        // Exactly one of the two buttons is visible.
        goProButton.setVisibility(adButtonMode ? View.GONE : View.VISIBLE);
        watchAdButton.setVisibility(adButtonMode ? View.VISIBLE : View.GONE);
        goProButton.setTitleText(configHtml(config, "go_pro2_button_title_text", R.string.go_pro_button_single_title));
        goProButton.setSubtitleText(configHtml(config, "go_pro2_button_subtitle_text", R.string.go_pro_below_button_text));
        watchAdButton.setIcon(R.drawable.ic_watch_ad);
        watchAdButton.setTitleText(configHtml(config, "go_pro2_ad_button_title_text", R.string.go_pro_ad_button_title));
        watchAdButton.setSubtitleText(configHtml(config, "go_pro2_ad_button_subtitle_text", R.string.go_pro_ad_button_subtitle));
        ((TextView) findViewById(R.id.title)).setText(configHtml(config, "go_pro2_title_text", R.string.go_pro3_title));
        TextView legalText = findViewById(R.id.legalText);
        // The key and the fallback both follow the mode, so the ad button comes with its own
        // terms.
        legalText.setText(configHtml(config, adButtonMode ? "go_pro2_ad_legal_text" : "go_pro2_legal_text",
                adButtonMode ? R.string.go_pro_ad_legal_text : R.string.go_pro_legal_text));
        // Makes the links inside the HTML legal text clickable.
        legalText.setMovementMethod(SafeLinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroy()
    {
        // The base teardown runs before the placement is dropped from the registry.
        super.onDestroy();
        // A preloaded wrapper does not outlive this screen.
        RewardedAdRegistry.remove(REWARDED_PLACEMENT);
    }
}
