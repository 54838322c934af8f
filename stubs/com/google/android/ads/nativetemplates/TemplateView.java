// Stand-in for com.google.android.ads.nativetemplates.TemplateView, the view of Google's native-ads template sample (a
// sample module, not published): icon, headline, "Ad" badge, advertiser or stars, body and call to action in a
// NativeAdView, coloured by a NativeTemplateStyle.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Builds one fixed column of asset views in code and reads no template type from attrs, unlike the
 * sample's view, which inflates a small or medium layout chosen by that attribute and includes a
 * MediaView.
 */
public class TemplateView extends FrameLayout {
    private final NativeAdView nativeAdView;
    private final ImageView iconView;
    private final TextView primaryView;
    private final TextView badgeView;
    private final TextView secondaryView;
    private final RatingBar ratingBar;
    private final TextView tertiaryView;
    private final Button callToActionView;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nativeAdView = new NativeAdView(context);
        iconView = new ImageView(context);
        primaryView = new TextView(context);
        badgeView = new TextView(context);
        badgeView.setText("Ad");
        badgeView.setBackground(new GradientDrawable());
        secondaryView = new TextView(context);
        ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        tertiaryView = new TextView(context);
        callToActionView = new Button(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (View view : new View[]{iconView, primaryView, badgeView, secondaryView, ratingBar, tertiaryView, callToActionView}) {
            column.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        nativeAdView.addView(column);
        addView(nativeAdView);
        nativeAdView.setIconView(iconView);
        nativeAdView.setHeadlineView(primaryView);
        nativeAdView.setAdvertiserView(secondaryView);
        nativeAdView.setStarRatingView(ratingBar);
        nativeAdView.setBodyView(tertiaryView);
        nativeAdView.setCallToActionView(callToActionView);
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.mainBackgroundColor != null) nativeAdView.setBackground(styles.mainBackgroundColor);
        if (styles.callToActionBackgroundColor != null) callToActionView.setBackground(styles.callToActionBackgroundColor);
        if (styles.callToActionTypefaceColor != null) callToActionView.setTextColor(styles.callToActionTypefaceColor);
        if (styles.primaryTextTypefaceColor != null) primaryView.setTextColor(styles.primaryTextTypefaceColor);
        if (styles.secondaryTextTypefaceColor != null) secondaryView.setTextColor(styles.secondaryTextTypefaceColor);
        if (styles.tertiaryTextTypefaceColor != null) tertiaryView.setTextColor(styles.tertiaryTextTypefaceColor);
        if (styles.ratingBarColor != null) ratingBar.setProgressTintList(ColorStateList.valueOf(styles.ratingBarColor));
        if (styles.badgeTextColor != null) {
            badgeView.setTextColor(styles.badgeTextColor);
            ((GradientDrawable) badgeView.getBackground()).setStroke(styles.badgeStrokeWidth, styles.badgeTextColor);
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        primaryView.setText(nativeAd.getHeadline());
        // Stars and advertiser share one line, as in the sample: the advertiser shows only without a rating.
        Double stars = nativeAd.getStarRating();
        if (stars != null) ratingBar.setRating(stars.floatValue());
        ratingBar.setVisibility(stars != null ? VISIBLE : GONE);
        secondaryView.setText(nativeAd.getAdvertiser());
        secondaryView.setVisibility(stars == null ? VISIBLE : GONE);
        tertiaryView.setText(nativeAd.getBody());
        callToActionView.setText(nativeAd.getCallToAction());
        iconView.setImageDrawable(nativeAd.getIcon() != null ? nativeAd.getIcon().getDrawable() : null);
        iconView.setVisibility(nativeAd.getIcon() != null ? VISIBLE : GONE);
        nativeAdView.setNativeAd(nativeAd);
    }
}
