/*
 * Assigns each bound view field of GoPro3Activity from the inflated layout, after the base-class
 * binding has bound its own fields. The required lookups through Utils fail with the quoted field
 * description when a view is missing or has the wrong type. contentElementsInner and the three row
 * 5 views are optional lookups instead; they may be left null, which matches their @Nullable
 * annotations and the null checks in onPricesUpdated.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletix.dsp.datuner.views.GoProButton;
import com.ralletix.dsp.datuner.views.GoProGradientView;
import com.ralletix.dsp.datuner.views.LongFormUpsellView;
import com.cyrolin.dsp.datuna.R;

import butterknife.internal.Utils;

public class GoPro3Activity_ViewBinding extends BaseGoProActivity_ViewBinding
{
    /**
     * Kept so the binding can refer to the activity whose fields it filled.
     */
    private GoPro3Activity activity;

    public GoPro3Activity_ViewBinding(GoPro3Activity activity, View view)
    {
        // The base binding runs first, so its fields are set before this class binds the GoPro3
        // fields.
        super(activity, view);

        this.activity = activity;
        activity.mMainContent = Utils.findRequiredView(view, R.id.mainContent, "field 'mMainContent'");
        activity.mGradient = Utils.findRequiredViewAsType(view, R.id.gradient, "field 'mGradient'", GoProGradientView.class);
        activity.mCloseButton = Utils.findRequiredViewAsType(view, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
        // Plain findViewById with no type check and no failure; a layout without this id leaves
        // the field null.
        activity.mContentElementsInner = view.findViewById(R.id.contentElementsInner);
        activity.mTitle = Utils.findRequiredViewAsType(view, R.id.title, "field 'mTitle'", TextView.class);
        activity.mSubtitleIcon1 = Utils.findRequiredViewAsType(view, R.id.subtitleIcon1, "field 'mSubtitleIcon1'", ImageView.class);
        activity.mSubtitleHeader1 = Utils.findRequiredViewAsType(view, R.id.subtitleHeader1, "field 'mSubtitleHeader1'", TextView.class);
        activity.mSubtitleText1 = Utils.findRequiredViewAsType(view, R.id.subtitleText1, "field 'mSubtitleText1'", TextView.class);
        activity.mSubtitleIcon2 = Utils.findRequiredViewAsType(view, R.id.subtitleIcon2, "field 'mSubtitleIcon2'", ImageView.class);
        activity.mSubtitleHeader2 = Utils.findRequiredViewAsType(view, R.id.subtitleHeader2, "field 'mSubtitleHeader2'", TextView.class);
        activity.mSubtitleText2 = Utils.findRequiredViewAsType(view, R.id.subtitleText2, "field 'mSubtitleText2'", TextView.class);
        activity.mSubtitleIcon3 = Utils.findRequiredViewAsType(view, R.id.subtitleIcon3, "field 'mSubtitleIcon3'", ImageView.class);
        activity.mSubtitleHeader3 = Utils.findRequiredViewAsType(view, R.id.subtitleHeader3, "field 'mSubtitleHeader3'", TextView.class);
        activity.mSubtitleText3 = Utils.findRequiredViewAsType(view, R.id.subtitleText3, "field 'mSubtitleText3'", TextView.class);
        activity.mSubtitleIcon4 = Utils.findRequiredViewAsType(view, R.id.subtitleIcon4, "field 'mSubtitleIcon4'", ImageView.class);
        activity.mSubtitleHeader4 = Utils.findRequiredViewAsType(view, R.id.subtitleHeader4, "field 'mSubtitleHeader4'", TextView.class);
        activity.mSubtitleText4 = Utils.findRequiredViewAsType(view, R.id.subtitleText4, "field 'mSubtitleText4'", TextView.class);
        // Optional lookups return null when the id is absent, so layouts without a fifth row still
        // bind.
        activity.mSubtitleIcon5 = Utils.findOptionalViewAsType(view, R.id.subtitleIcon5, "field 'mSubtitleIcon5'", ImageView.class);
        activity.mSubtitleHeader5 = Utils.findOptionalViewAsType(view, R.id.subtitleHeader5, "field 'mSubtitleHeader5'", TextView.class);
        activity.mSubtitleText5 = Utils.findOptionalViewAsType(view, R.id.subtitleText5, "field 'mSubtitleText5'", TextView.class);
        activity.mButtons = Utils.findRequiredView(view, R.id.buttons, "field 'mButtons'");
        activity.mGoProButton = Utils.findRequiredViewAsType(view, R.id.goProButton, "field 'mGoProButton'", GoProButton.class);
        activity.mWatchAdButton = Utils.findRequiredViewAsType(view, R.id.watchAdButton, "field 'mWatchAdButton'", GoProButton.class);
        activity.mBelowButtonText = Utils.findRequiredViewAsType(view, R.id.belowButtonText, "field 'mBelowButtonText'", TextView.class);
        activity.mLegalText = Utils.findRequiredViewAsType(view, R.id.legalText, "field 'mLegalText'", TextView.class);
        activity.mLfuContent = Utils.findRequiredViewAsType(view, R.id.lfuContent, "field 'mLfuContent'", LongFormUpsellView.class);
    }
}
