/*
 * Adapts a Google native-templates TemplateView to the NativeAdBinder interface, styling it once
 * from the Theme and handing every bind to the template.
 */
package app.ads;

import android.graphics.drawable.ColorDrawable;

import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.NativeAdBinder;

public class TemplateNativeAdHolder extends NativeAdBinder {
    /**
     * Kept because binding goes through the template, not through the inner NativeAdView given to
     * the parent.
     */
    private final TemplateView templateView;

    public TemplateNativeAdHolder(TemplateView templateView, final Theme theme) {
        super(templateView.getNativeAdView());
        this.templateView = templateView;

        // All text, rating and badge colours use the single native-ad text colour; the background
        // and call-to-action backgrounds are wrapped as ColorDrawables because the builder takes
        // drawables for them.
        NativeTemplateStyle styles =
                new NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(new ColorDrawable(theme.mNativeAdBackgroundColorInt))
                        .withPrimaryTextTypefaceColor(theme.mNativeAdTextColorInt)
                        .withSecondaryTextTypefaceColor(theme.mNativeAdTextColorInt)
                        .withTertiaryTextTypefaceColor(theme.mNativeAdTextColorInt)
                        .withRatingBarColor(theme.mNativeAdTextColorInt)
                        .withBadgeTextColor(theme.mNativeAdTextColorInt)
                        .withBadgeStrokeWidth(templateView.getResources().getDimensionPixelSize(R.dimen.native_ad_badge_stroke_width))
                        .withCallToActionBackgroundColor(new ColorDrawable(theme.mNativeAdAccentColorInt))
                        .withCallToActionTypefaceColor(theme.mNativeAdTextColorInt)
                        .build();

        templateView.setStyles(styles);
    }

    @Override
    public void bindNativeAd(NativeAd nativeAd) {
        // The template fills its own views; unlike the other holders, no exception handling
        // surrounds this call.
        templateView.setNativeAd(nativeAd);
    }
}
