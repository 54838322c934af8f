/*
 * Fills every view field of LongFormUpsellView from the inflated tree, and ButterKnife.bind finds
 * this class by name from the target class. Each lookup checks both the id and the Java type, so
 * layout ids and field types must agree. The two custom types, GoProGradientView and GoProButton,
 * are checked the same way as the platform views.
 */
package com.ralletix.dsp.datuner.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;
import butterknife.internal.Utils;

public class LongFormUpsellView_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can release it. The constructor writes the fields directly on it.
   */
  private LongFormUpsellView target;

  /**
   * Runs all lookups in order. The first missing or mistyped view stops binding with an error
   * naming the quoted field, so any later fields stay unassigned.
   */
  public LongFormUpsellView_ViewBinding(LongFormUpsellView target, View source) {
    this.target = target;

    // Typed as ImageView because bind tints the close button with setImageTintList.
    target.mCloseButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
    // Must resolve to a GoProGradientView because bind calls its setup and invalidate after
    // layout.
    target.mGradient = Utils.findRequiredViewAsType(source, R.id.gradient, "field 'mGradient'", GoProGradientView.class);
    target.mTitle1 = Utils.findRequiredViewAsType(source, R.id.title1, "field 'mTitle1'", TextView.class);
    target.mSubtitleIcon1 = Utils.findRequiredViewAsType(source, R.id.subtitleIcon1, "field 'mSubtitleIcon1'", ImageView.class);
    target.mSubtitleHeader1 = Utils.findRequiredViewAsType(source, R.id.subtitleHeader1, "field 'mSubtitleHeader1'", TextView.class);
    target.mSubtitleText1 = Utils.findRequiredViewAsType(source, R.id.subtitleText1, "field 'mSubtitleText1'", TextView.class);
    target.mSubtitleIcon2 = Utils.findRequiredViewAsType(source, R.id.subtitleIcon2, "field 'mSubtitleIcon2'", ImageView.class);
    target.mSubtitleHeader2 = Utils.findRequiredViewAsType(source, R.id.subtitleHeader2, "field 'mSubtitleHeader2'", TextView.class);
    target.mSubtitleText2 = Utils.findRequiredViewAsType(source, R.id.subtitleText2, "field 'mSubtitleText2'", TextView.class);
    target.mSubtitleIcon3 = Utils.findRequiredViewAsType(source, R.id.subtitleIcon3, "field 'mSubtitleIcon3'", ImageView.class);
    target.mSubtitleHeader3 = Utils.findRequiredViewAsType(source, R.id.subtitleHeader3, "field 'mSubtitleHeader3'", TextView.class);
    target.mSubtitleText3 = Utils.findRequiredViewAsType(source, R.id.subtitleText3, "field 'mSubtitleText3'", TextView.class);
    target.mSubtitleIcon4 = Utils.findRequiredViewAsType(source, R.id.subtitleIcon4, "field 'mSubtitleIcon4'", ImageView.class);
    target.mSubtitleHeader4 = Utils.findRequiredViewAsType(source, R.id.subtitleHeader4, "field 'mSubtitleHeader4'", TextView.class);
    target.mSubtitleText4 = Utils.findRequiredViewAsType(source, R.id.subtitleText4, "field 'mSubtitleText4'", TextView.class);
    target.mTitle2 = Utils.findRequiredViewAsType(source, R.id.title2, "field 'mTitle2'", TextView.class);
    target.mStory1 = Utils.findRequiredViewAsType(source, R.id.story1, "field 'mStory1'", TextView.class);
    target.mStory2 = Utils.findRequiredViewAsType(source, R.id.story2, "field 'mStory2'", TextView.class);
    target.mTitle3 = Utils.findRequiredViewAsType(source, R.id.title3, "field 'mTitle3'", TextView.class);
    target.mBenefitsBasic = Utils.findRequiredViewAsType(source, R.id.benefitsBasic, "field 'mBenefitsBasic'", TextView.class);
    target.mBenefitsPro = Utils.findRequiredViewAsType(source, R.id.benefitsPro, "field 'mBenefitsPro'", TextView.class);
    // The eight benefit texts are bound individually, so each id must exist in the layout even
    // though bind only recolors them.
    target.mBenefit1 = Utils.findRequiredViewAsType(source, R.id.benefit1, "field 'mBenefit1'", TextView.class);
    target.mBenefit2 = Utils.findRequiredViewAsType(source, R.id.benefit2, "field 'mBenefit2'", TextView.class);
    target.mBenefit3 = Utils.findRequiredViewAsType(source, R.id.benefit3, "field 'mBenefit3'", TextView.class);
    target.mBenefit4 = Utils.findRequiredViewAsType(source, R.id.benefit4, "field 'mBenefit4'", TextView.class);
    target.mBenefit5 = Utils.findRequiredViewAsType(source, R.id.benefit5, "field 'mBenefit5'", TextView.class);
    target.mBenefit6 = Utils.findRequiredViewAsType(source, R.id.benefit6, "field 'mBenefit6'", TextView.class);
    target.mBenefit7 = Utils.findRequiredViewAsType(source, R.id.benefit7, "field 'mBenefit7'", TextView.class);
    target.mBenefit8 = Utils.findRequiredViewAsType(source, R.id.benefit8, "field 'mBenefit8'", TextView.class);
    // Typed as GoProButton so bind can use its tint, shape and text setters.
    target.mContinueButton = Utils.findRequiredViewAsType(source, R.id.continueButton, "field 'mContinueButton'", GoProButton.class);
  }

  /**
   * Clears only this reference. Fields already assigned on the target keep their views.
   */
  @Override
  public void unbind() {
    target = null;
  }
}
