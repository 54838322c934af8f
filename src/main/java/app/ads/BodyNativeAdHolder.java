/*
 * Binds a NativeAd into a NativeAdView layout that adds a MediaView and a body text to the icon,
 * headline, rating-or-advertiser and call-to-action fields. Setup happens once in the constructor,
 * which locates the children, applies Theme colours and registers each child with the
 * NativeAdView. bindNativeAd runs afterwards and reads the children back through the registered
 * getters. The ad is attached to the view only after every field is filled.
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
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ads.NativeAdBinder;

public class BodyNativeAdHolder extends NativeAdBinder {
    public BodyNativeAdHolder(NativeAdView adView, final Theme theme) {
        super(adView);

        ImageView iconImageView = adView.findViewById(R.id.native_ad_icon);
        // The MediaView is registered but never filled here; once setNativeAd runs, the SDK places
        // the ad's image or video inside it.
        MediaView mediaView = adView.findViewById(R.id.native_ad_media);
        TextView headlineTextView = adView.findViewById(R.id.native_ad_headline);
        TextView bodyTextView = adView.findViewById(R.id.native_ad_body);
        TextView advertiserTextView = adView.findViewById(R.id.native_ad_advertiser);
        Button callToActionButton = adView.findViewById(R.id.native_ad_call_to_action);
        RatingBar starRatingBar = adView.findViewById(R.id.native_ad_app_stars);
        TextView badgeTextView = adView.findViewById(R.id.native_ad_badge);

        ColorStateList textColorStateList = ColorStateList.valueOf(theme.mNativeAdTextColorInt);
        // Badge stroke width in pixels, used for the badge outline; the badge background must be a
        // GradientDrawable or the cast in the styling below throws ClassCastException.
        final int dimenPixelSize = adView.getResources().getDimensionPixelSize(R.dimen.native_ad_badge_stroke_width);

        adView.setBackgroundColor(theme.mNativeAdBackgroundColorInt);
        headlineTextView.setTextColor(theme.mNativeAdTextColorInt);
        bodyTextView.setTextColor(theme.mNativeAdTextColorInt);
        advertiserTextView.setTextColor(theme.mNativeAdTextColorInt);
        ViewCompat.setBackgroundTintList(callToActionButton, ColorStateList.valueOf(theme.mNativeAdBackgroundAccentColorInt));
        callToActionButton.setTextColor(theme.mNativeAdAccentColorInt);
        badgeTextView.setTextColor(textColorStateList);
        starRatingBar.setProgressBackgroundTintList(textColorStateList);
        starRatingBar.setProgressTintList(textColorStateList);
        starRatingBar.setSecondaryProgressTintList(textColorStateList);
        ((GradientDrawable) badgeTextView.getBackground()).setStroke(dimenPixelSize, textColorStateList);

        adView.setIconView(iconImageView);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headlineTextView);
        adView.setBodyView(bodyTextView);
        adView.setAdvertiserView(advertiserTextView);
        adView.setCallToActionView(callToActionButton);
        adView.setStarRatingView(starRatingBar);
    }

    @Override
    public void bindNativeAd(NativeAd nativeAd) {
        NativeAdView adView = getAdView();

        // A missing icon collapses its view with GONE, so the surrounding layout closes the gap
        // instead of keeping an empty image.
        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            adView.getIconView().setVisibility(View.GONE);
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());

        // Exactly one of stars and advertiser stays visible after each bind: a rating of 3.0 shows
        // three stars and hides the advertiser, and a null rating reverses that.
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

        // Attaching the ad comes last so the SDK sees fully populated views; a failure here is
        // reported to analytics and swallowed.
        try {
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            App.getAnalytics().logException(e);
        }
    }
}
