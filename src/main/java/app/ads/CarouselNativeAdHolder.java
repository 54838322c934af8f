/*
 * Binds a NativeAd into a carousel layout whose status-bar and toolbar backdrops, plus a title
 * view outside the ad, are painted from the Theme. The constructor puts a hierarchy listener on
 * the MediaView, so any image the SDK inserts there is height-capped and center-cropped. It then
 * colours the children and registers media, icon, headline, rating and call-to-action with the
 * NativeAdView. bindNativeAd fills those registered views and attaches the ad last. There is no
 * advertiser fallback, so a missing rating leaves that slot empty.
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

public class CarouselNativeAdHolder extends NativeAdBinder {
    public CarouselNativeAdHolder(NativeAdView adView, TextView statusBarTitleView, final Theme theme) {
        super(adView);

        View adContainerView = adView.findViewById(R.id.ad_container);
        View statusBarBackView = adView.findViewById(R.id.native_ad_status_bar_back);
        View toolbarBackView = adView.findViewById(R.id.native_ad_toolbar_back);
        MediaView mediaView = adView.findViewById(R.id.native_ad_media);
        ImageView iconImageView = adView.findViewById(R.id.native_ad_icon);
        TextView headlineTextView = adView.findViewById(R.id.native_ad_headline);
        RatingBar starRatingBar = adView.findViewById(R.id.native_ad_app_stars);
        View callToActionBackView = adView.findViewById(R.id.native_ad_call_to_action_back);
        Button callToActionTextView = adView.findViewById(R.id.native_ad_call_to_action);

        // The SDK adds its own child views to the MediaView at bind time, so image sizing can only
        // be applied as those children appear.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    // The max height only takes effect with adjustViewBounds enabled, which is set
                    // two lines below; children that are not ImageViews are left untouched.
                    imageView.setMaxHeight(imageView.getResources().getDimensionPixelSize(R.dimen.native_ad_themes_carousel_image_max_height));
                    imageView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                            centerCropImage(imageView, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                    imageView.setAdjustViewBounds(true);
                }
            }

            // Ignores every coordinate it receives and simply reapplies CENTER_CROP, so after each
            // layout pass the image fills its bounds and is cropped at the edges.
            private void centerCropImage(ImageView imageView, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        ColorStateList textColorStateList = ColorStateList.valueOf(theme.mNativeAdTextColorInt);

        // The status bar title lives outside the ad view and takes the app's primary text colour,
        // not the native-ad colours.
        statusBarTitleView.setTextColor(theme.mPrimaryTextColorInt);
        adContainerView.setBackgroundColor(theme.mNativeAdBackgroundColorInt);
        statusBarBackView.setBackgroundColor(theme.mPrimaryDarkColorInt);
        toolbarBackView.setBackgroundColor(theme.mPrimaryColorInt);
        headlineTextView.setTextColor(theme.mNativeAdTextColorInt);
        // The button is tinted with the accent colour while the view behind it takes the
        // background accent, the reverse of the tints in the basic and body holders.
        ViewCompat.setBackgroundTintList(callToActionTextView, ColorStateList.valueOf(theme.mNativeAdAccentColorInt));
        callToActionBackView.setBackgroundColor(theme.mNativeAdBackgroundAccentColorInt);
        callToActionTextView.setTextColor(theme.mNativeAdTextColorInt);

        starRatingBar.setProgressBackgroundTintList(textColorStateList);
        starRatingBar.setProgressTintList(textColorStateList);
        starRatingBar.setSecondaryProgressTintList(textColorStateList);

        adView.setMediaView(mediaView);
        adView.setIconView(iconImageView);
        adView.setHeadlineView(headlineTextView);
        adView.setStarRatingView(starRatingBar);
        adView.setCallToActionView(callToActionTextView);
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

        // With no rating the stars are hidden and nothing takes their place, since this layout
        // registers no advertiser view.
        if (nativeAd.getStarRating() != null) {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        } else {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        try {
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            App.getAnalytics().logException(e);
        }
    }
}
