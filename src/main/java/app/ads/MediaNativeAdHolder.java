/*
 * Binds a NativeAd into a layout with icon, media, headline, advertiser-or-rating, body and
 * call-to-action views, styled from a Theme. The constructor finds and colours the children and
 * registers them with the NativeAdView. It also attaches a listener so that any image the SDK
 * places in the MediaView keeps its aspect ratio. bindNativeAd then fills the registered views
 * through their getters. The body view is forced visible on every bind, and the ad itself is
 * attached after all text is set.
 */
package app.ads;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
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

public class MediaNativeAdHolder extends NativeAdBinder {
    public MediaNativeAdHolder(NativeAdView adView, final Theme theme) {
        super(adView);

        ImageView iconImageView = adView.findViewById(R.id.native_ad_icon);
        MediaView mediaView = adView.findViewById(R.id.native_ad_media);
        TextView headlineTextView = adView.findViewById(R.id.native_ad_headline);
        TextView advertiserTextView = adView.findViewById(R.id.native_ad_advertiser);
        TextView bodyTextView = adView.findViewById(R.id.native_ad_body);
        Button callToActionButton = adView.findViewById(R.id.native_ad_call_to_action);
        RatingBar starRatingBar = adView.findViewById(R.id.native_ad_app_stars);
        TextView badgeTextView = adView.findViewById(R.id.native_ad_badge);

        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Enabling adjustViewBounds lets the image resize its bounds to its aspect ratio
                // instead of being stretched to the MediaView's size.
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        ColorStateList textColorStateList = ColorStateList.valueOf(theme.mNativeAdTextColorInt);

        adView.setBackgroundColor(theme.mNativeAdBackgroundColorInt);
        headlineTextView.setTextColor(theme.mNativeAdTextColorInt);
        advertiserTextView.setTextColor(theme.mNativeAdTextColorInt);
        bodyTextView.setTextColor(theme.mNativeAdTextColorInt);
        // Here the call-to-action uses the accent colour as its tint and the ordinary text colour
        // for its label; the badge gets the text colour only, with no outline stroke such as the
        // other badge layouts apply.
        ViewCompat.setBackgroundTintList(callToActionButton, ColorStateList.valueOf(theme.mNativeAdAccentColorInt));
        callToActionButton.setTextColor(theme.mNativeAdTextColorInt);
        badgeTextView.setTextColor(textColorStateList);
        starRatingBar.setProgressBackgroundTintList(textColorStateList);
        starRatingBar.setProgressTintList(textColorStateList);
        starRatingBar.setSecondaryProgressTintList(textColorStateList);

        adView.setIconView(iconImageView);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headlineTextView);
        adView.setAdvertiserView(advertiserTextView);
        adView.setBodyView(bodyTextView);
        adView.setCallToActionView(callToActionButton);
        adView.setStarRatingView(starRatingBar);
    }

    @Override
    public void bindNativeAd(NativeAd nativeAd) {
        NativeAdView adView = getAdView();

        // An absent icon hides the icon view entirely; a present one is drawn from the drawable
        // the SDK supplies.
        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            adView.getIconView().setVisibility(View.GONE);
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Stars and advertiser alternate: a rating of 4.0 shows four stars with the advertiser
        // hidden, and a null rating shows the advertiser text and hides the stars.
        if (nativeAd.getStarRating() != null) {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        // Visibility is reset to VISIBLE on every bind, so even a null body leaves the body view
        // shown, just empty.
        adView.getBodyView().setVisibility(View.VISIBLE);

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Errors while attaching the ad go to analytics and are not rethrown.
        try {
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            App.getAnalytics().logException(e);
        }
    }
}
