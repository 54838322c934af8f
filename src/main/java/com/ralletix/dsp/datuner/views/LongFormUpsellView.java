/*
 * Long upsell screen that inflates one layout holding several titles, four icon-and-text subtitle
 * rows, story and benefit texts, a close button, a gradient backdrop and a continue button. bind
 * pulls strings and colors by key from the remote config supplied by the callbacks. It passes each
 * string through the callbacks' placeholder resolver and HTML parsing, then routes the close and
 * continue clicks back to the callbacks. The gradient is configured after the next layout pass
 * because its geometry depends on the parent's measured size. Nothing is styled until bind runs
 * with callbacks that return a remote config.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class LongFormUpsellView extends FrameLayout {

    @BindView(R.id.closeButton)
    ImageView mCloseButton;

    @BindView(R.id.gradient)
    GoProGradientView mGradient;

    @BindView(R.id.title1)
    TextView mTitle1;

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

    @BindView(R.id.title2)
    TextView mTitle2;

    @BindView(R.id.story1)
    TextView mStory1;

    @BindView(R.id.story2)
    TextView mStory2;

    @BindView(R.id.title3)
    TextView mTitle3;

    @BindView(R.id.benefitsBasic)
    TextView mBenefitsBasic;

    @BindView(R.id.benefitsPro)
    TextView mBenefitsPro;

    @BindView(R.id.benefit1)
    TextView mBenefit1;

    @BindView(R.id.benefit2)
    TextView mBenefit2;

    @BindView(R.id.benefit3)
    TextView mBenefit3;

    @BindView(R.id.benefit4)
    TextView mBenefit4;

    @BindView(R.id.benefit5)
    TextView mBenefit5;

    @BindView(R.id.benefit6)
    TextView mBenefit6;

    @BindView(R.id.benefit7)
    TextView mBenefit7;

    @BindView(R.id.benefit8)
    TextView mBenefit8;

    @BindView(R.id.continueButton)
    GoProButton mContinueButton;

    /**
     * Host-side hooks: bind asks for the remote config and placeholder resolution, and the click
     * handlers use close, continue, event prefix and variant.
     */
    public interface UpsellCallbacks {
        void onClose();

        void onContinue();

        @Nullable FirebaseRemoteConfig getRemoteConfig();

        @NonNull String resolvePlaceholders(@Nullable String text);

        @Nullable String getEventPrefix();

        @Nullable String getVariant();
    }

    public LongFormUpsellView(Context context) {
        this(context, null);
    }

    public LongFormUpsellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongFormUpsellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * These helpers are static and take the callbacks explicitly, so each listener lambda uses the
     * instance given to bind.
     */
    private static void onCloseClicked(@NonNull UpsellCallbacks callbacks, View btn) {
        callbacks.onClose();
    }

    /**
     * Logs a general event and a variant-specific event before handing off. For example, prefix
     * "lfu" and variant "b" give "lfu_continue_clicked" and "lfu_continue_clicked_b". A null
     * prefix or variant is concatenated as the text "null".
     */
    private static void onContinueClicked(@NonNull UpsellCallbacks callbacks, View btn) {
        App.getAnalytics().logEvent(callbacks.getEventPrefix() + "_continue_clicked");
        App.getAnalytics().logEvent(callbacks.getEventPrefix() + "_continue_clicked_" + callbacks.getVariant());

        callbacks.onContinue();
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added, so the XML layout params apply. Binding
        // follows so the fields point into that tree.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_long_form_upsell, this, false);
        addView(view);

        ButterKnife.bind(this, view);
    }

    /**
     * May be called more than once. Each call replaces both click listeners and registers a new
     * one-shot layout listener.
     */
    public void bind(final UpsellCallbacks callbacks) {
        Resources res = getResources();
        FirebaseRemoteConfig remoteConfig = callbacks.getRemoteConfig();
        // Without a remote config nothing below runs, so texts, colors and click listeners stay as
        // the layout defines them.
        if (remoteConfig == null) return;

        int closeButtonTint = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_back_button_color", R.color.lfu_back);
        mCloseButton.setImageTintList(ColorStateList.valueOf(closeButtonTint));
        mCloseButton.setOnClickListener(view -> onCloseClicked(callbacks, view));

        // Titles take their text from a config key, with a string resource passed alongside. The
        // subtitle rows below read resources directly, so only their colors come from the config.
        String title1Text = FileUtils.getStringConfigOrResource(getContext(), remoteConfig, "lfu_title1_text", R.string.lfu_title1);
        mTitle1.setText(Html.fromHtml(callbacks.resolvePlaceholders(title1Text)));
        int title1Color = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_title_text_color", R.color.lfu_title);
        mTitle1.setTextColor(title1Color);

        String subtitleHeader1Text = res.getString(R.string.lfu_subtitle1_header);
        mSubtitleHeader1.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleHeader1Text)));
        // The same key and color resource drive headers and texts in all four rows, and the value
        // is looked up again for each row.
        int subtitleHeaderColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleHeader1.setTextColor(subtitleHeaderColor);
        int subtitleIconColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_icon_color", R.color.lfu_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon1, ColorStateList.valueOf(subtitleIconColor));

        String subtitleText1Text = res.getString(R.string.lfu_subtitle1_text);
        mSubtitleText1.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleText1Text)));
        int subtitleTextColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleText1.setTextColor(subtitleTextColor);

        String subtitleHeader2Text = res.getString(R.string.lfu_subtitle2_header);
        mSubtitleHeader2.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleHeader2Text)));
        subtitleHeaderColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleHeader2.setTextColor(subtitleHeaderColor);
        subtitleIconColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_icon_color", R.color.lfu_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon2, ColorStateList.valueOf(subtitleIconColor));

        // Rows two to four reuse the first row's local variables, and only the resource ids
        // change.
        subtitleText1Text = res.getString(R.string.lfu_subtitle2_text);
        mSubtitleText2.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleText1Text)));
        subtitleTextColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleText2.setTextColor(subtitleTextColor);

        subtitleHeader2Text = res.getString(R.string.lfu_subtitle3_header);
        mSubtitleHeader3.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleHeader2Text)));
        subtitleHeaderColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleHeader3.setTextColor(subtitleHeaderColor);
        subtitleIconColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_icon_color", R.color.lfu_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon3, ColorStateList.valueOf(subtitleIconColor));

        subtitleText1Text = res.getString(R.string.lfu_subtitle3_text);
        mSubtitleText3.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleText1Text)));
        subtitleTextColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleText3.setTextColor(subtitleTextColor);

        subtitleHeader2Text = res.getString(R.string.lfu_subtitle4_header);
        mSubtitleHeader4.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleHeader2Text)));
        subtitleHeaderColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleHeader4.setTextColor(subtitleHeaderColor);
        subtitleIconColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_icon_color", R.color.lfu_subtitle_icon);
        ImageViewCompat.setImageTintList(mSubtitleIcon4, ColorStateList.valueOf(subtitleIconColor));

        subtitleText1Text = res.getString(R.string.lfu_subtitle4_text);
        mSubtitleText4.setText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleText1Text)));
        subtitleTextColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_subtitle);
        mSubtitleText4.setTextColor(subtitleTextColor);

        title1Text = FileUtils.getStringConfigOrResource(getContext(), remoteConfig, "lfu_title2_text", R.string.lfu_title2);
        mTitle2.setText(Html.fromHtml(callbacks.resolvePlaceholders(title1Text)));
        title1Color = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_title_text_color", R.color.lfu_title);
        mTitle2.setTextColor(title1Color);

        // Story texts keep their layout text and get only a color. It comes from the same key as
        // the subtitles, but with a different color resource passed alongside.
        int storyColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_text);
        mStory1.setTextColor(storyColor);
        mStory2.setTextColor(storyColor);

        title1Text = FileUtils.getStringConfigOrResource(getContext(), remoteConfig, "lfu_title3_text", R.string.lfu_title3);
        mTitle3.setText(Html.fromHtml(callbacks.resolvePlaceholders(title1Text)));
        title1Color = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_title_text_color", R.color.lfu_title);
        mTitle3.setTextColor(title1Color);

        subtitleTextColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_text_color", R.color.lfu_text);
        mBenefitsBasic.setTextColor(subtitleTextColor);
        mBenefitsPro.setTextColor(subtitleTextColor);

        mBenefit1.setTextColor(subtitleTextColor);
        mBenefit2.setTextColor(subtitleTextColor);
        mBenefit3.setTextColor(subtitleTextColor);
        mBenefit4.setTextColor(subtitleTextColor);
        mBenefit5.setTextColor(subtitleTextColor);
        mBenefit6.setTextColor(subtitleTextColor);
        mBenefit7.setTextColor(subtitleTextColor);
        mBenefit8.setTextColor(subtitleTextColor);

        int backgroundColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_button_color", R.color.lfu_button);
        mContinueButton.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        // setOval also recomputes the button's text margins for the oval radius.
        mContinueButton.setOval(true);
        mContinueButton.setOnClickListener(view -> onContinueClicked(callbacks, view));
        String titleText = FileUtils.getStringConfigOrResource(getContext(), remoteConfig, "lfu_button_title_text", R.string.lfu_button_single_title);
        mContinueButton.setTitleText(Html.fromHtml(callbacks.resolvePlaceholders(titleText)));
        int titleColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_button_title_text_color", R.color.lfu_button_title);
        mContinueButton.setTitleTextColor(titleColor);

        // No resource is passed for the button subtitle. The resolver accepts a nullable string
        // and returns non-null, and the button hides its subtitle when the parsed text is empty.
        String subtitleText = FileUtils.getStringConfig(getContext(), remoteConfig, "lfu_button_subtitle_text");
        mContinueButton.setSubtitleText(Html.fromHtml(callbacks.resolvePlaceholders(subtitleText)));
        int subtitleColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_button_subtitle_text_color", R.color.lfu_button_subtitle);
        mContinueButton.setSubtitleTextColor(subtitleColor);

        // The parent's size is known only after layout, so the gradient is set up on the next
        // global layout.
        mGradient.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the setup runs once per bind even though
                // layouts recur.
                mGradient.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Skips setup if the view was detached before the layout pass arrived.
                if (!isAttachedToWindow()) return;

                int gradientStart = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_gradient_start_color", R.color.lfu_gradient_start);
                int gradientEnd = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_gradient_end_color", R.color.lfu_gradient_end);
                int topColor = FileUtils.getColorConfig(getContext(), remoteConfig, "lfu_background_color", R.color.lfu_background);
                // The five-argument setup gives a horizontal edge at half the parent's width and
                // at its full height. A 1080x1920 parent gives slantX 540 and Y 1920. The clip and
                // shader still use the gradient view's own measured size.
                mGradient.setup(
                        gradientStart,
                        gradientEnd,
                        topColor,
                        ((View) mGradient.getParent()).getMeasuredWidth() / 2f,
                        ((View) mGradient.getParent()).getMeasuredHeight()
                );

                // setup does not redraw by itself, so this schedules onDraw with the new clip and
                // shader.
                mGradient.invalidate();
            }
        });
    }
}
