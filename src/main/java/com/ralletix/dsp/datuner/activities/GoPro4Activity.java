/*
 * Builds the launch intent for the go_pro4 paywall. Once prices are updated, it starts billing
 * without an ad placement and fills each text view from a go_pro4_* key, falling back to a string
 * resource. It then colours the gradient after layout, so the gradient can be anchored on the
 * purchase button's position. The view fields are used directly and are expected to be set by the
 * time onPricesUpdated runs.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.SafeLinkMovementMethod;
import com.ralletix.dsp.datuner.views.GoProButton;
import com.ralletix.dsp.datuner.views.GoProGradientView;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Paywall "go_pro4": title, discount ratio, four feature lines and one purchase button over a
 * gradient, with texts and colours from the go_pro4_* remote-config keys.
 */
public class GoPro4Activity extends BaseGoProActivity
{
    ImageView mCloseButton;
    GoProGradientView mGradient;
    ImageView mBackground;
    TextView mTitle;
    TextView mRatio;
    TextView mItem1;
    TextView mItem2;
    TextView mItem3;
    TextView mItem4;
    GoProButton mGoProButton;
    TextView mBelowButtonText;
    TextView mLegalText;

    public static Intent newIntent(Context context, String offeringId, String source, boolean refreshConfig)
    {
        Intent intent = new Intent(context, GoPro4Activity.class);
        // Extra keys are plain strings, so they must match those read by BaseGoProActivity.
        intent.putExtra("EXTRA_SOURCE", source);
        intent.putExtra("EXTRA_OFFERING_ID", offeringId);
        intent.putExtra("REFRESH_CONFIG", refreshConfig);
        return intent;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_go_pro4;
    }

    @Override
    protected String getEventPrefix()
    {
        return "go_pro4";
    }

    @Override
    protected void onPricesUpdated()
    {
        // No rewarded ad on this paywall.
        initBilling(null);
        FirebaseRemoteConfig config = getRemoteConfig();
        if (config == null)
        {
            // Without a config the layout's own texts and colours stay.
            return;
        }
        // Each value goes through configHtml, so config strings may carry HTML markup, and the
        // resource is used when the key yields nothing.
        setText(mTitle, config, "go_pro4_title_text", R.string.go_pro3_title);
        setText(mRatio, config, "go_pro4_ratio_text", R.string.go_pro4_ratio);
        setText(mItem1, config, "go_pro4_item1_text", R.string.go_pro3_subtitle1_header);
        setText(mItem2, config, "go_pro4_item2_text", R.string.go_pro3_subtitle2_header);
        setText(mItem3, config, "go_pro4_item3_text", R.string.go_pro3_subtitle3_header);
        setText(mItem4, config, "go_pro4_item4_text", R.string.go_pro3_subtitle4_header);
        setText(mBelowButtonText, config, "go_pro4_below_button_text", R.string.go_pro_below_button_text);
        setText(mLegalText, config, "go_pro4_legal_text", R.string.go_pro_legal_text);
        // Makes the links inside the HTML legal text clickable.
        mLegalText.setMovementMethod(SafeLinkMovementMethod.getInstance());
        mGoProButton.setTitleText(configHtml(config, "go_pro4_button_title_text", R.string.go_pro_button_single_title));
        // The button is made visible only once its title is set.
        mGoProButton.setVisibility(View.VISIBLE);

        // Each colour comes from its config key, or from the colour resource when none is given.
        int start = FileUtils.getColorConfig(this, config, "go_pro4_gradient_start_color", R.color.go_pro3_gradient_start);
        int end = FileUtils.getColorConfig(this, config, "go_pro4_gradient_end_color", R.color.go_pro3_gradient_end);
        // The gradient setup is posted so that it runs after the pending layout pass; read right
        // away, the width and the button's Y could still be 0. A 1080 px wide view gives a pivot x
        // of 540 at the button's top edge.
        int background = FileUtils.getColorConfig(this, config, "go_pro4_background_color", R.color.go_pro3_background);
        // The slant runs through the purchase button.
        mGradient.post(() -> mGradient.setup(start, end, background, mGradient.getWidth() / 2f, mGoProButton.getY()));
    }

    private void setText(TextView view, FirebaseRemoteConfig config, String key, int defaultResId)
    {
        // Routes every text through configHtml so that all views share the same key-and-fallback
        // handling.
        view.setText(configHtml(config, key, defaultResId));
    }
}
