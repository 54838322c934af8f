/*
 * Backs a theme picker RecyclerView whose items mix Theme and NativeAd objects, each with its own
 * row layout and holder. getItemViewType returns 0 for a Theme and 1 for a NativeAd, and
 * onCreateViewHolder inflates the layout for that number. onBindViewHolder then casts by holder
 * class, so these three must stay in step. Theme rows show a title, a check mark for the current
 * theme, a selected state for the chosen theme, and a Glide-loaded preview with a delayed progress
 * indicator. A click reports the theme to ThemeSelectionListener. Ad rows hand the ad to a
 * CarouselNativeAdHolder that is built once per holder.
 */
package com.ralletix.dsp.datuner.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.CarouselNativeAdHolder;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.GlideUtils;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

public class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.BaseThemeViewHolder> {

    /**
     * Holds only Theme and NativeAd instances. Any other class throws IllegalStateException in
     * getItemViewType.
     */
    private List<Object> items = new ArrayList<>();
    private ThemeSelectionListener listener;
    private Fragment fragment;
    /**
     * Theme used to colour the rows, distinct from the Theme items being listed.
     */
    private Theme theme;

    /**
     * Name of the highlighted item, which sets the row's selected state. currentThemeName instead
     * controls the check mark. Both are compared with equals against Theme.mName.
     */
    private String selectedThemeName;
    private String currentThemeName;

    public interface ThemeSelectionListener {
        void onThemeSelected(Theme theme);
    }

    abstract class BaseThemeViewHolder extends RecyclerView.ViewHolder {

        BaseThemeViewHolder(View itemView) {
            super(itemView);
        }

    }

    class ThemeViewHolder extends BaseThemeViewHolder {

        @BindView(R.id.titleTextView)
        TextView mTitleTextView;

        @BindView(R.id.checkImage)
        ImageView mCheckImage;

        @BindView(R.id.previewImage)
        ImageView mPreviewImage;

        @BindView(R.id.previewProgress)
        View mPreviewProgress;

        ThemeViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }

        static void bind(ThemeViewHolder holder, Theme theme) {
            holder.bindTheme(theme);
        }

        private void bindTheme(Theme theme) {
            mTitleTextView.setText(theme.mTitle);
            // ThemesAdapter.this.theme is needed because the parameter named theme shadows the
            // adapter's colouring theme.
            mTitleTextView.setTextColor(ThemesAdapter.this.theme.mPrimaryTextColorInt);
            mCheckImage.setImageTintList(ColorStateList.valueOf(ThemesAdapter.this.theme.mAccentColorInt));
            mCheckImage.setVisibility(theme.mName.equals(currentThemeName) ? View.VISIBLE : View.INVISIBLE);
            // Resets the indicator for a possibly recycled row: it is made visible at zero alpha
            // and any earlier fade is cancelled, then it fades in.
            mPreviewProgress.setVisibility(View.VISIBLE);
            mPreviewProgress.setAlpha(0f);
            mPreviewProgress.animate().cancel();
            final int fadeDuration = ThemesAdapter.this.fragment.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);
            // Start delay and duration both equal the platform short animation time, so the
            // indicator becomes noticeable only for loads that take longer than that delay.
            mPreviewProgress.animate()
                    .setStartDelay(fadeDuration)
                    .alpha(1f)
                    .setDuration((long) fadeDuration);
            final int imageCornerRadius = mTitleTextView.getResources().getDimensionPixelSize(
                    R.dimen.item_theme_preview_corner_radius);

            // Clears any earlier request on this image view first, so a load still running for a
            // previous theme cannot land in the recycled row.
            GlideUtils.withFragment(fragment).clear(mPreviewImage);
            GlideUtils.withFragment(fragment)
                    .load(theme.mPreviewImageUri)
                    .placeholder(R.drawable.empty)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                    DataSource dataSource, boolean isFirstResource) {
                            // On success the fade is cancelled and the indicator hidden. The
                            // rounded outline is applied only once an image is present.
                            mPreviewProgress.animate().cancel();
                            mPreviewProgress.setVisibility(View.GONE);
                            FileUtils.setRoundedOutline(mPreviewImage, imageCornerRadius);
                            // Returning false lets Glide go on to set the drawable with the
                            // cross-fade.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                            mPreviewProgress.animate().cancel();
                            mPreviewProgress.setVisibility(View.GONE);
                            // Returning false leaves the failure for Glide to handle as usual. The
                            // indicator is hidden either way, so it never stays on a failed row.
                            return false;
                        }
                    })
                    .into(mPreviewImage);

            itemView.setSelected(theme.mName.equals(selectedThemeName));
        }

    }

    class NativeAdViewHolder extends BaseThemeViewHolder {

        @BindView(R.id.ad_view)
        NativeAdView mAdView;

        @BindView(R.id.titleTextView)
        TextView mTitleTextView;

        @BindView(R.id.ad_container)
        View mAdContainer;

        private CarouselNativeAdHolder binder;

        NativeAdViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            final int cornerRadius = mAdContainer.getResources().getDimensionPixelSize(
                    R.dimen.item_theme_preview_corner_radius);
            FileUtils.setRoundedOutline(mAdContainer, cornerRadius);

            // Built once per holder with the adapter's colouring theme and reused for every ad
            // bound to this holder.
            binder = new CarouselNativeAdHolder(mAdView, mTitleTextView, theme);
        }

        static void bind(NativeAdViewHolder holder, NativeAd nativeAd) {
            holder.bindAd(nativeAd);
        }

        private void bindAd(NativeAd nativeAd) {
            binder.bindNativeAd(nativeAd);
        }

    }

    public ThemesAdapter(Fragment fragment, Theme theme, ThemeSelectionListener listener) {
        this.fragment = fragment;
        this.theme = theme;
        this.listener = listener;
    }

    /**
     * Does nothing when no listener was given.
     */
    private void onThemeClicked(Theme theme, View v) {
        if (listener != null) {
            listener.onThemeSelected(theme);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Theme) {
            return 0;
        }
        else if (item instanceof NativeAd){
            return 1;
        }
        else {
            // A null item also fails here, from getClass, as a NullPointerException.
            throw new IllegalStateException("Invalid item class " + item.getClass());
        }
    }

    @Override
    public void onBindViewHolder(BaseThemeViewHolder holder, int position) {
        final Object item = items.get(position);
        if (holder instanceof ThemeViewHolder) {
            Theme theme = (Theme)item;
            ThemeViewHolder.bind((ThemeViewHolder)holder, theme);
            // A new click listener is set on each bind so that it captures the Theme now shown in
            // this row.
            holder.itemView.setOnClickListener((View v) -> { onThemeClicked(theme, v); });
        }
        else if (holder instanceof NativeAdViewHolder) {
            NativeAd nativeAd = (NativeAd)item;
            NativeAdViewHolder.bind((NativeAdViewHolder) holder, nativeAd);
        }
        else {
            throw new IllegalStateException("Invalid holder class " + holder.getClass());
        }
    }

    @Override
    public ThemesAdapter.BaseThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // These cases must match the numbers returned by getItemViewType: 0 inflates the theme
            // layout, and 1 inflates the native-ad layout.
            case 0:
            {
                View holderView = inflater.inflate(R.layout.item_theme, parent, false);
                return new ThemeViewHolder(holderView);
            }
            case 1:
            {
                View holderView = inflater.inflate(R.layout.item_theme_as_native_ad, parent, false);
                return new NativeAdViewHolder(holderView);
            }
            default:
                throw new IllegalStateException("Invalid viewType " + viewType);
        }
    }

    /**
     * Copies the given entries into the adapter's own list and does not notify. Rows change only
     * after the owner notifies the adapter.
     */
    public void setItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setCurrentThemeName(String currentThemeName) {
        this.currentThemeName = currentThemeName;
    }

    public void setSelectedThemeName(String selectedThemeName) {
        this.selectedThemeName = selectedThemeName;
    }

}
