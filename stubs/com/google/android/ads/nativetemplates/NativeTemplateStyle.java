// Stand-in for com.google.android.ads.nativetemplates.NativeTemplateStyle, the colours of Google's native-ads template
// sample (a sample module, not published), with the badge and rating colours the app sets.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Holds the colours and badge stroke width that a native-ad template is drawn with; the Builder
 * sets each one on a single instance and build() returns it, so unset colours stay null and the
 * width 0.
 */
public class NativeTemplateStyle {
    ColorDrawable mainBackgroundColor;
    ColorDrawable callToActionBackgroundColor;
    Integer callToActionTypefaceColor;
    Integer primaryTextTypefaceColor;
    Integer secondaryTextTypefaceColor;
    Integer tertiaryTextTypefaceColor;
    Integer ratingBarColor;
    Integer badgeTextColor;
    int badgeStrokeWidth;

    public static class Builder {
        private final NativeTemplateStyle styles = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable color) {
            styles.mainBackgroundColor = color;
            return this;
        }

        public Builder withCallToActionBackgroundColor(ColorDrawable color) {
            styles.callToActionBackgroundColor = color;
            return this;
        }

        public Builder withCallToActionTypefaceColor(int color) {
            styles.callToActionTypefaceColor = color;
            return this;
        }

        public Builder withPrimaryTextTypefaceColor(int color) {
            styles.primaryTextTypefaceColor = color;
            return this;
        }

        public Builder withSecondaryTextTypefaceColor(int color) {
            styles.secondaryTextTypefaceColor = color;
            return this;
        }

        public Builder withTertiaryTextTypefaceColor(int color) {
            styles.tertiaryTextTypefaceColor = color;
            return this;
        }

        public Builder withRatingBarColor(int color) {
            styles.ratingBarColor = color;
            return this;
        }

        public Builder withBadgeTextColor(int color) {
            styles.badgeTextColor = color;
            return this;
        }

        public Builder withBadgeStrokeWidth(int width) {
            styles.badgeStrokeWidth = width;
            return this;
        }

        public NativeTemplateStyle build() {
            return styles;
        }
    }
}
