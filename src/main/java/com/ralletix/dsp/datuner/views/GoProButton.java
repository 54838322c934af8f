/*
 * Compound button made of stacked image layers (shadow, background and selectable foreground), a
 * title, an optional subtitle and an optional icon, all inflated from one layout into this
 * FrameLayout. The constructor inflates and binds the child views, so every setter can use them
 * right away. The shape flag and the icon's visibility together decide the side margins of both
 * text views, so setOval and setIcon each recompute those margins after changing their own state.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyrolin.dsp.datuna.R;

public class GoProButton extends FrameLayout {

    /**
     * Read by updateMargins to choose the oval or rectangular radius as text padding when no icon
     * is shown. It changes only through setOval.
     */
    private boolean oval = false;

    @BindView(R.id.background)
    ImageView mBackground;

    @BindView(R.id.backgroundShadow)
    ImageView mBackgroundShadow;

    @BindView(R.id.foreground)
    ImageView mForeground;

    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.subtitle)
    TextView mSubTitle;

    @BindView(R.id.icon)
    ImageView mIcon;

    public GoProButton(@NonNull Context context) {
        this(context, null);
    }

    public GoProButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoProButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout();
    }

    /**
     * Derives the left and right margins from the icon's current visibility. With an icon of 24px
     * and padding of 8px, start is 12 and end is 24 + 8 + 12 = 44. Without an icon, both sides
     * equal the oval or rect radius. Title and subtitle get the same pair, so they stay aligned.
     */
    private void updateMargins() {
        boolean hasIcon = mIcon.getVisibility() == View.VISIBLE;

        int startMargin;
        int endMargin;

        if (hasIcon) {
            int iconSize = getResources().getDimensionPixelSize(R.dimen.go_pro_button_icon_size);

            int iconStartPadding = getResources().getDimensionPixelSize(R.dimen.go_pro_button_icon_padding);

            startMargin = iconSize / 2;
            endMargin = iconSize + iconStartPadding + startMargin;
        }
        else {
            int padding;
            if (oval) {
                padding = getResources().getDimensionPixelSize(R.dimen.go_pro_oval_button_radius);
            }
            else {
                padding = getResources().getDimensionPixelSize(R.dimen.go_pro_rect_button_radius);
            }

            startMargin = padding;
            endMargin = padding;
        }

        // The cast means the parent must give these views margin-capable params. The params are
        // set back so the new margins trigger a relayout.
        MarginLayoutParams titleLP = (MarginLayoutParams) mTitle.getLayoutParams();
        titleLP.leftMargin = startMargin;
        titleLP.rightMargin = endMargin;
        mTitle.setLayoutParams(titleLP);

        MarginLayoutParams subTitleLP = (MarginLayoutParams) mSubTitle.getLayoutParams();
        subTitleLP.leftMargin = startMargin;
        subTitleLP.rightMargin = endMargin;
        mSubTitle.setLayoutParams(subTitleLP);
    }

    private void inflateLayout() {
        // Inflating against this with attachToRoot false still applies the root's XML layout
        // params. Binding must follow addView so the fields point into this tree.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.go_pro_button, this, false);
        addView(view);

        ButterKnife.bind(this, view);
    }

    /**
     * Overrides View tinting without calling super. The tint goes to the background and foreground
     * images, while the shadow and icon keep their own colors.
     */
    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        ImageViewCompat.setImageTintList(mBackground, tint);
        ImageViewCompat.setImageTintList(mForeground, tint);
    }

    /**
     * A zero id hides the icon with GONE, which updateMargins then treats as no icon.
     */
    public void setIcon(int iconId) {
        if (iconId != 0) {
            mIcon.setImageResource(iconId);
            mIcon.setVisibility(View.VISIBLE);
        } else {
            mIcon.setVisibility(View.GONE);
        }

        updateMargins();
    }

    public void setOval(boolean isOval) {
        this.oval = isOval;

        mBackground.setImageResource(isOval ? R.drawable.go_pro_oval_button_background : R.drawable.go_pro_rect_button_background);
        mBackgroundShadow.setImageResource(isOval ? R.drawable.go_pro_oval_button_shadow : R.drawable.go_pro_rect_button_shadow);
        mForeground.setImageResource(isOval ? R.drawable.go_pro_oval_button_selectable_background : R.drawable.go_pro_rect_button_selectable_background);

        updateMargins();
    }

    /**
     * Null or empty text hides the subtitle. Non-empty text also makes it visible again.
     */
    public void setSubtitleText(@Nullable Spanned subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            mSubTitle.setText(subtitle);
            mSubTitle.setVisibility(View.VISIBLE);
        }
        else {
            mSubTitle.setVisibility(View.GONE);
        }
    }

    public void setSubtitleTextColor(@ColorInt int color) {
        mSubTitle.setTextColor(color);
    }

    public void setTitleText(@NonNull Spanned title) {
        mTitle.setText(title);
    }

    /**
     * The icon shares the title color, so this call also retints it.
     */
    public void setTitleTextColor(@ColorInt int color) {
        mTitle.setTextColor(color);
        ImageViewCompat.setImageTintList(mIcon, ColorStateList.valueOf(color));
    }
}
