/*
 * Binds a Google Mobile Ads NativeAd into a compact NativeAdView showing an icon, a headline,
 * either a star rating or the advertiser name, and a call-to-action button. The constructor finds
 * the child views once, colours them from the Theme and registers them with the NativeAdView.
 * bindNativeAd then reaches them only through the view's getters, so construction must come before
 * any bind. Each bind sets text and visibility first and passes the ad to the view last.
 */
package app.ads;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ads.NativeAdBinder;

public class BasicNativeAdHolder extends NativeAdBinder {
    public BasicNativeAdHolder(NativeAdView adView, final Theme theme) {
        super(adView);
        ImageView iconImageView = adView.findViewById(R.id.native_ad_icon);
        TextView headlineTextView = adView.findViewById(R.id.native_ad_headline);
        TextView advertiserTextView = adView.findViewById(R.id.native_ad_advertiser);
        Button callToActionButton = adView.findViewById(R.id.native_ad_call_to_action);
        RatingBar starRatingBar = adView.findViewById(R.id.native_ad_app_stars);
        TextView badgeTextView = adView.findViewById(R.id.native_ad_badge);

        ColorStateList textColorStateList = ColorStateList.valueOf(theme.mNativeAdTextColorInt);
        // Pixel width of the badge outline, read from a dimension resource and applied to the
        // badge background's stroke below; the cast there requires that background to be a
        // GradientDrawable.
        final int dimenPixelSize = adView.getResources().getDimensionPixelSize(R.dimen.native_ad_badge_stroke_width);

        adView.setBackgroundColor(theme.mNativeAdBackgroundColorInt);
        headlineTextView.setTextColor(theme.mNativeAdTextColorInt);
        advertiserTextView.setTextColor(theme.mNativeAdTextColorInt);
        ViewCompat.setBackgroundTintList(callToActionButton, ColorStateList.valueOf(theme.mNativeAdBackgroundAccentColorInt));
        callToActionButton.setTextColor(theme.mNativeAdAccentColorInt);
        badgeTextView.setTextColor(textColorStateList);
        starRatingBar.setProgressBackgroundTintList(textColorStateList);
        starRatingBar.setProgressTintList(textColorStateList);
        starRatingBar.setSecondaryProgressTintList(textColorStateList);
        ((GradientDrawable) badgeTextView.getBackground()).setStroke(dimenPixelSize, textColorStateList);

        // Registering the views lets the ads SDK track clicks on them, and these are what
        // bindNativeAd's getters return; a view left unregistered would come back null there.
        adView.setIconView(iconImageView);
        adView.setHeadlineView(headlineTextView);
        adView.setAdvertiserView(advertiserTextView);
        adView.setCallToActionView(callToActionButton);
        adView.setStarRatingView(starRatingBar);
    }

    @Override
    public void bindNativeAd(NativeAd nativeAd) {
        NativeAdView adView = getAdView();

        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            adView.getIconView().setVisibility(View.GONE);
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Rating and advertiser share one slot: a rating of 4.5 shows the stars at 4.5 and hides
        // the advertiser, while a null rating shows the advertiser text and hides the stars.
        if (nativeAd.getStarRating() != null) {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Any exception from attaching the ad is logged to analytics instead of propagating,
        // leaving the already-filled views on screen.
        try {
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            App.getAnalytics().logException(e);
        }
    }
}
