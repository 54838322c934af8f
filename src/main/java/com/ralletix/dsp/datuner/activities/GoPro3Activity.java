/*
 * Builds a paywall screen whose texts, colors and button mode come from Firebase Remote Config,
 * with resource fallbacks, on top of the hooks of BaseGoProActivity. The override onPricesUpdated
 * does the main work. It picks the purchase button or the rewarded-ad button from the result of
 * startBilling, styles every bound view, and schedules the gradient once layout is measured. It
 * can first show the long-form upsell in place of the main content. The longFormUpsellShown flag
 * is shared by that upsell's continue callback, onPricesUpdated and the saved instance state, so
 * after Continue the main content appears, even after the activity is recreated. onDestroy removes
 * the rewarded ad stored in RewardedAdRegistry under this screen's placement.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;

import app.ads.AdUnitIds;
import ads.RewardedAdRegistry;
import com.ralletix.dsp.datuner.utils.SafeLinkMovementMethod;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.views.GoProButton;
import com.ralletix.dsp.datuner.views.GoProGradientView;
import com.ralletix.dsp.datuner.views.LongFormUpsellView;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class GoPro3Activity extends BaseGoProActivity
{
    /**
     * Placement id used two ways: startBilling gets it to request a rewarded ad, and onDestroy
     * uses it to remove the matching registry entry.
     */
    private static final String REWARDED_PLACEMENT = AdUnitIds.goProRewardedAdUnitId;

    /**
     * Views below are assigned by GoPro3Activity_ViewBinding; onPricesUpdated relies on them being
     * set before it runs.
     */
    @BindView(R.id.mainContent)
    View mMainContent;
    @BindView(R.id.gradient)
    GoProGradientView mGradient;
    @BindView(R.id.closeButton)
    ImageView mCloseButton;
    /**
     * May be null because the binding looks it up with plain findViewById; the gradient center
     * then uses an offset of 0 instead of this view's position.
     */
    @BindView(R.id.contentElementsInner)
    @Nullable
    View mContentElementsInner;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.subtitleIcon1)
    ImageView mSubtitleIcon1;
    @BindView(R.id.subtitleHeader1)
    TextView mSubtitleHeader1;
    @BindView(R.id.subtitleText1)
    TextView mSubtitleText1;
    @BindView(R.id.subtitleIcon2)
    ImageView mSubtitleIcon2;
    @BindView(R.id.subtitleHeader2)
    TextView mSubtitleHeader2;
    @BindView(R.id.subtitleText2)
    TextView mSubtitleText2;
    @BindView(R.id.subtitleIcon3)
    ImageView mSubtitleIcon3;
    @BindView(R.id.subtitleHeader3)
    TextView mSubtitleHeader3;
    @BindView(R.id.subtitleText3)
    TextView mSubtitleText3;
    @BindView(R.id.subtitleIcon4)
    ImageView mSubtitleIcon4;
    @BindView(R.id.subtitleHeader4)
    TextView mSubtitleHeader4;
    @BindView(R.id.subtitleText4)
    TextView mSubtitleText4;
    /**
     * Row 5 views are optional lookups; onPricesUpdated fills row 5 only when all three are
     * non-null.
     */
    @BindView(R.id.subtitleIcon5)
    @Nullable
    ImageView mSubtitleIcon5;
    @BindView(R.id.subtitleHeader5)
    @Nullable
    TextView mSubtitleHeader5;
    @BindView(R.id.subtitleText5)
    @Nullable
    TextView mSubtitleText5;
    @BindView(R.id.buttons)
    View mButtons;
    @BindView(R.id.goProButton)
    GoProButton mGoProButton;
    @BindView(R.id.watchAdButton)
    GoProButton mWatchAdButton;
    @BindView(R.id.belowButtonText)
    TextView mBelowButtonText;
    @BindView(R.id.legalText)
    TextView mLegalText;

    /**
     * Alternative content, shown instead of mMainContent while the long-form upsell is active.
     */
    @BindView(R.id.lfuContent)
    LongFormUpsellView mLfuContent;
    /**
     * Becomes true only in the upsell's onContinue callback; saved and restored under
     * "STATE_LFU_SHOWN" so a recreated activity does not show the upsell again.
     */
    private boolean longFormUpsellShown;

    /**
     * Puts the offering id, source and refresh flag under fixed string keys; whatever reads these
     * extras must use the same key strings.
     */
    public static Intent createIntent(Context context, String offeringId, String source, boolean refreshConfig)
    {
        Intent intent = new Intent(context, GoPro3Activity.class);
        intent.putExtra("EXTRA_SOURCE", source);
        intent.putExtra("EXTRA_OFFERING_ID", offeringId);
        intent.putExtra("REFRESH_CONFIG", refreshConfig);
        return intent;
    }

    /**
     * Returns REWARDED_PLACEMENT only when "go_pro3_button_mode" equals "RewardedAd" ignoring case
     * (for example "rewardedad" matches); any other value, or a null config, gives null. Unlike
     * onPricesUpdated, it does not consult isRewardedAdDisabled.
     */
    public static String getRewardedPlacement(FirebaseRemoteConfig config)
    {
        if (config == null)
        {
            return null;
        }

        boolean showWatchAdButton = "RewardedAd".equalsIgnoreCase(FileUtils.getRawConfig(config, "go_pro3_button_mode"));
        return showWatchAdButton ? REWARDED_PLACEMENT : null;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_go_pro3;
    }

    @Override
    protected String getEventPrefix()
    {
        return "go_pro3";
    }

    @Override
    protected String getConfigKey()
    {
        // Key string handed to the base class; like getEventPrefix it uses the go_pro3 prefix
        // shared by every remote key in this screen.
        return "go_pro3_rewarded_period_length";
    }

    /**
     * Runs again from the upsell's onContinue callback; by then longFormUpsellShown is true, so
     * the second pass restyles everything and ends in the branch that shows the main content.
     */
    @Override
    protected void onPricesUpdated()
    {
        // Without a config, billing starts with no placement and the main content shows with only
        // its layout defaults; none of the remote styling below is applied.
        FirebaseRemoteConfig config = getRemoteConfig();
        if (config == null)
        {
            initBilling(null);
            mMainContent.setVisibility(View.VISIBLE);
            mLfuContent.setVisibility(View.GONE);
            return;
        }

        // Ad mode needs both the remote value "RewardedAd" and isRewardedAdDisabled returning
        // false; either condition failing means no placement is passed on.
        boolean showWatchAdButton = "RewardedAd".equalsIgnoreCase(FileUtils.getRawConfig(config, "go_pro3_button_mode")) && !isRewardedAdDisabled();

    // Try to attach to preloaded wrapper or try to load a new one.
        boolean adButtonMode = startBilling(showWatchAdButton ? REWARDED_PLACEMENT : null);

        // The boolean from startBilling decides the mode, not showWatchAdButton, so a requested ad
        // mode can still end with the purchase button; exactly one of the two buttons stays
        // visible.
        if (adButtonMode)
        {
            mGoProButton.setVisibility(View.GONE);

            mWatchAdButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mGoProButton.setVisibility(View.VISIBLE);

            mWatchAdButton.setVisibility(View.GONE);
        }

        // Declared once and reassigned: buttonColor serves both buttons, and the legal text value
        // and color serve both legal text passes.
        @ColorInt int buttonColor;
        @ColorInt int legalTextValueColor;
        String legalTextValue;

        // Back button color.
        @ColorInt int backColor = FileUtils.getColorConfig(this, config, "go_pro3_back_button_color", R.color.go_pro3_back);
        // Tints the close icon through ImageViewCompat so the remote color also applies where the
        // platform tint attribute is unavailable.
        ImageViewCompat.setImageTintList(mCloseButton, ColorStateList.valueOf(backColor));

        // Title.
        String titleText = FileUtils.getStringConfigOrResource(this, config, "go_pro3_title_text", R.string.go_pro3_title);
        // Placeholders are replaced before Html.fromHtml parses the result, so remote text can mix
        // placeholders with HTML markup and inserted values are parsed too.
        mTitle.setText(Html.fromHtml(replacePlaceholders(titleText)));

        @ColorInt int titleColor = FileUtils.getColorConfig(this, config, "go_pro3_title_text_color", R.color.go_pro3_title);
        mTitle.setTextColor(titleColor);

        // Subtitle row 1.
        String item1HeaderText = FileUtils.getStringConfigOrDefault(config, "go_pro3_item1_header", getString(R.string.go_pro3_subtitle1_header));
        mSubtitleHeader1.setText(Html.fromHtml(replacePlaceholders(item1HeaderText)));
        @ColorInt int item1HeaderColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleHeader1.setTextColor(item1HeaderColor);
        @ColorInt int item1IconColor = FileUtils.getColorConfig(this, config, "go_pro3_item_icon_color", R.color.go_pro3_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon1, ColorStateList.valueOf(item1IconColor));
        String item1Text = FileUtils.getStringConfigOrDefault(config, "go_pro3_item1_text", getString(R.string.go_pro3_subtitle1_text));
        mSubtitleText1.setText(Html.fromHtml(replacePlaceholders(item1Text)));
        @ColorInt int item1TextColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleText1.setTextColor(item1TextColor);

        // Subtitle row 2.
        String item2HeaderText = FileUtils.getStringConfigOrDefault(config, "go_pro3_item2_header", getString(R.string.go_pro3_subtitle2_header));
        mSubtitleHeader2.setText(Html.fromHtml(replacePlaceholders(item2HeaderText)));
        @ColorInt int item2HeaderColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleHeader2.setTextColor(item2HeaderColor);
        @ColorInt int item2IconColor = FileUtils.getColorConfig(this, config, "go_pro3_item_icon_color", R.color.go_pro3_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon2, ColorStateList.valueOf(item2IconColor));
        String item2Text = FileUtils.getStringConfigOrDefault(config, "go_pro3_item2_text", getString(R.string.go_pro3_subtitle2_text));
        mSubtitleText2.setText(Html.fromHtml(replacePlaceholders(item2Text)));
        @ColorInt int item2TextColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleText2.setTextColor(item2TextColor);

        // Subtitle row 3.
        String item3HeaderText = FileUtils.getStringConfigOrDefault(config, "go_pro3_item3_header", getString(R.string.go_pro3_subtitle3_header));
        mSubtitleHeader3.setText(Html.fromHtml(replacePlaceholders(item3HeaderText)));
        @ColorInt int item3HeaderColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleHeader3.setTextColor(item3HeaderColor);
        @ColorInt int item3IconColor = FileUtils.getColorConfig(this, config, "go_pro3_item_icon_color", R.color.go_pro3_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon3, ColorStateList.valueOf(item3IconColor));
        String item3Text = FileUtils.getStringConfigOrDefault(config, "go_pro3_item3_text", getString(R.string.go_pro3_subtitle3_text));
        mSubtitleText3.setText(Html.fromHtml(replacePlaceholders(item3Text)));
        @ColorInt int item3TextColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleText3.setTextColor(item3TextColor);

        // Subtitle row 4.
        String item4HeaderText = FileUtils.getStringConfigOrDefault(config, "go_pro3_item4_header", getString(R.string.go_pro3_subtitle4_header));
        mSubtitleHeader4.setText(Html.fromHtml(replacePlaceholders(item4HeaderText)));
        @ColorInt int item4HeaderColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleHeader4.setTextColor(item4HeaderColor);
        @ColorInt int item4IconColor = FileUtils.getColorConfig(this, config, "go_pro3_item_icon_color", R.color.go_pro3_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon4, ColorStateList.valueOf(item4IconColor));
        String item4Text = FileUtils.getStringConfigOrDefault(config, "go_pro3_item4_text", getString(R.string.go_pro3_subtitle4_text));
        mSubtitleText4.setText(Html.fromHtml(replacePlaceholders(item4Text)));
        @ColorInt int item4TextColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
        mSubtitleText4.setTextColor(item4TextColor);

        // Optional subtitle row 5.
        if (mSubtitleIcon5 != null && mSubtitleHeader5 != null && mSubtitleText5 != null)
        {
            String item5HeaderText = FileUtils.getStringConfigOrDefault(config, "go_pro3_item5_header", getString(R.string.go_pro3_subtitle5_header));
            mSubtitleHeader5.setText(Html.fromHtml(replacePlaceholders(item5HeaderText)));
            @ColorInt int item5HeaderColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
            mSubtitleHeader5.setTextColor(item5HeaderColor);
            @ColorInt int item5IconColor = FileUtils.getColorConfig(this, config, "go_pro3_item_icon_color", R.color.go_pro3_subtitle_icon);
            ImageViewCompat.setImageTintList(mSubtitleIcon5, ColorStateList.valueOf(item5IconColor));
            String item5Text = FileUtils.getStringConfigOrDefault(config, "go_pro3_item5_text", getString(R.string.go_pro3_subtitle5_text));
            mSubtitleText5.setText(Html.fromHtml(replacePlaceholders(item5Text)));
            @ColorInt int item5TextColor = FileUtils.getColorConfig(this, config, "go_pro3_item_text_color", R.color.go_pro3_subtitle);
            mSubtitleText5.setTextColor(item5TextColor);
        }

        // Purchase button.
        buttonColor = FileUtils.getColorConfig(this, config, "go_pro3_button_color", R.color.go_pro3_button);
        mGoProButton.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        mGoProButton.setOval(true);
        // The status bar takes the color of the visible button: the purchase color here in
        // purchase mode, the ad button color below in ad mode.
        if (!adButtonMode)
        {
            getWindow().setStatusBarColor(buttonColor);
        }

        String buttonTitleText = FileUtils.getStringConfigOrResource(this, config, "go_pro3_button_title_text", R.string.go_pro_button_single_title);
        mGoProButton.setTitleText(Html.fromHtml(replacePlaceholders(buttonTitleText)));

        @ColorInt int buttonTitleColor = FileUtils.getColorConfig(this, config, "go_pro3_button_title_text_color", R.color.go_pro3_button_title);
        mGoProButton.setTitleTextColor(buttonTitleColor);

        // Unlike the title, the subtitle has no resource fallback; the text comes only from the
        // remote key.
        String buttonSubtitleText = FileUtils.getStringConfig(this, config, "go_pro3_button_subtitle_text");
        mGoProButton.setSubtitleText(Html.fromHtml(replacePlaceholders(buttonSubtitleText)));

        @ColorInt int buttonSubtitleColor = FileUtils.getColorConfig(this, config, "go_pro3_button_subtitle_text_color", R.color.go_pro3_button_subtitle);
        mGoProButton.setSubtitleTextColor(buttonSubtitleColor);

        // Watch ad button.
        buttonColor = FileUtils.getColorConfig(this, config, "go_pro3_ad_button_color", R.color.go_pro3_ad_button);
        mWatchAdButton.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        // Only the ad button gets the watch-ad icon; the purchase button keeps whatever icon it
        // has by default.
        mWatchAdButton.setIcon(R.drawable.ic_watch_ad);
        mWatchAdButton.setOval(true);
        if (adButtonMode)
        {
            getWindow().setStatusBarColor(buttonColor);
        }

        buttonTitleText = FileUtils.getStringConfigOrResource(this, config, "go_pro3_ad_button_title_text", R.string.go_pro_ad_button_title);
        mWatchAdButton.setTitleText(Html.fromHtml(replacePlaceholders(buttonTitleText)));

        buttonTitleColor = FileUtils.getColorConfig(this, config, "go_pro3_ad_button_title_text_color", R.color.go_pro3_ad_button_title);
        mWatchAdButton.setTitleTextColor(buttonTitleColor);

        buttonSubtitleText = FileUtils.getStringConfigOrResource(this, config, "go_pro3_ad_button_subtitle_text", R.string.go_pro_ad_button_subtitle);
        mWatchAdButton.setSubtitleText(Html.fromHtml(replacePlaceholders(buttonSubtitleText)));

        buttonSubtitleColor = FileUtils.getColorConfig(this, config, "go_pro3_ad_button_subtitle_text_color", R.color.go_pro3_ad_button_subtitle);
        mWatchAdButton.setSubtitleTextColor(buttonSubtitleColor);

        // Below button text.
        if (!adButtonMode)
        {
            String belowButtonText = FileUtils.getStringConfigOrResource(this, config, "go_pro3_below_button_text", R.string.go_pro_below_button_text);
            mBelowButtonText.setText(Html.fromHtml(replacePlaceholders(belowButtonText)));

            @ColorInt int belowButtonTextColor = FileUtils.getColorConfig(this, config, "go_pro3_below_button_text_color", R.color.go_pro3_below_button_text);
            mBelowButtonText.setTextColor(belowButtonTextColor);
        }
        else
        {
            mBelowButtonText.setVisibility(View.GONE);
        }

        // Legal text.
        legalTextValue = FileUtils.getStringConfigOrResource(this, config, "go_pro3_legal_text", R.string.go_pro_legal_text);
        mLegalText.setText(Html.fromHtml(replacePlaceholders(legalTextValue)));
        legalTextValueColor = FileUtils.getColorConfig(this, config, "go_pro3_legal_text_color", R.color.go_pro3_legal);
        mLegalText.setTextColor(legalTextValueColor);
        mLegalText.setLinkTextColor(legalTextValueColor);
        mLegalText.setMovementMethod(LinkMovementMethod.getInstance());

        // Legal text for ad mode.
        if (adButtonMode)
        {
            legalTextValue = FileUtils.getStringConfigOrResource(this, config, "go_pro3_ad_legal_text", R.string.go_pro_ad_legal_text);
            legalTextValueColor = FileUtils.getColorConfig(this, config, "go_pro3_ad_legal_text_color", R.color.go_pro3_ad_legal);
        }
        else
        {
            legalTextValue = FileUtils.getStringConfigOrResource(this, config, "go_pro3_legal_text", R.string.go_pro_legal_text);
            legalTextValueColor = FileUtils.getColorConfig(this, config, "go_pro3_legal_text_color", R.color.go_pro3_legal);
        }
        mLegalText.setText(Html.fromHtml(replacePlaceholders(legalTextValue)));
        mLegalText.setTextColor(legalTextValueColor);
        mLegalText.setLinkTextColor(legalTextValueColor);
        // SafeLinkMovementMethod replaces the LinkMovementMethod set above, making it the one that
        // handles link taps on the legal text.
        mLegalText.setMovementMethod(SafeLinkMovementMethod.getInstance());

        // Set up the gradient once the layout has been measured.
        mGradient.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first so the listener runs once; the finishing or destroyed check then
                // avoids touching views of an activity that is going away.
                mGradient.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isFinishing() || isDestroyed())
                {
                    return;
                }

                @ColorInt int gradient_start = FileUtils.getColorConfig(GoPro3Activity.this, config, "go_pro3_gradient_start_color", R.color.go_pro3_gradient_start);
                @ColorInt int gradient_end = FileUtils.getColorConfig(GoPro3Activity.this, config, "go_pro3_gradient_end_color", R.color.go_pro3_gradient_end);
                @ColorInt int background = FileUtils.getColorConfig(GoPro3Activity.this, config, "go_pro3_background_color", R.color.go_pro3_background);
                // Center is the middle of mButtons plus the inner container's offset; for example
                // buttons x = 40, inner x = 16 and width 300 give 40 + 16 + 150 = 206.
                float gradient_center_x = mButtons.getX() +
                        (mContentElementsInner != null ? mContentElementsInner.getX() : 0) +
                        mButtons.getMeasuredWidth() / 2f;
                float gradient_center_y = mButtons.getY() +
                        (mContentElementsInner != null ? mContentElementsInner.getY() : 0) +
                        mButtons.getMeasuredHeight() / 2f;
                mGradient.setup(gradient_start, gradient_end, background, gradient_center_x, gradient_center_y);

                // Forces a redraw so the new colors and center show without waiting for another
                // layout change.
                mGradient.invalidate();
            }
        });

        // getBooleanConfig is passed false as its default; the upsell appears only when the remote
        // flag is on and the user has not yet continued past it.
        boolean showLfu = FileUtils.getBooleanConfig(config, "go_pro3_show_long_form_upsell", false);
        if (showLfu && !longFormUpsellShown)
        {
            mMainContent.setVisibility(View.GONE);

            mLfuContent.setVisibility(View.VISIBLE);

            // Callbacks let the upsell view reuse this activity's config, event prefix, source and
            // placeholder handling; close goes through onCloseButtonClicked, and continue sets the
            // flag and reruns onPricesUpdated.
            mLfuContent.bind(new LongFormUpsellView.UpsellCallbacks()
            {
                @Override
                public void onClose()
                {
                    onCloseButtonClicked();
                }

                @Override
                public void onContinue()
                {
                    longFormUpsellShown = true;
                    onPricesUpdated();
                }

                @Override
                public FirebaseRemoteConfig getRemoteConfig()
                {
                    return GoPro3Activity.this.getRemoteConfig();
                }

                @Override
                public String getEventPrefix()
                {
                    return GoPro3Activity.this.getEventPrefix();
                }

                @Override
                public String getVariant()
                {
                    // The upsell's variant is the source passed to createIntent under
                    // "EXTRA_SOURCE", returned by getSource.
                    return getSource();
                }

                @Override
                public String resolvePlaceholders(String text)
                {
                    return GoPro3Activity.this.replacePlaceholders(text);
                }
            });
        }
        else
        {
            mMainContent.setVisibility(View.VISIBLE);

            mLfuContent.setVisibility(View.GONE);
        }
    }
     @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The flag is read only when restoring; a fresh launch leaves it false, so the upsell can
        // show.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            longFormUpsellShown = savedInstanceState.getBoolean("STATE_LFU_SHOWN");
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the registry entry for the placement even when this screen ran in purchase mode.
        super.onDestroy();

        RewardedAdRegistry.remove(REWARDED_PLACEMENT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the flag before calling super so it is in the bundle along with the base class's
        // saved state.
        outState.putBoolean("STATE_LFU_SHOWN", longFormUpsellShown);

        super.onSaveInstanceState(outState);
    }
}
