/*
 * Builds a bar of LottieAnimationView icons, one per item, and rebuilds it whenever the items
 * change or the view's measured size changes. setItems stores a copy of the items and calls
 * layoutItems, and onSizeChanged calls it again once the view has a new size. layoutItems reads
 * the is_landscape resource to pick the stacking axis: icons go down in landscape and across
 * otherwise. It then uses a RelativeLayout if all icons fit, or a LinearLayout inside a scroll
 * view on that axis if they do not. Only the selected item id is kept across instance-state save
 * and restore, through SavedState.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrolin.dsp.datuna.R;

/**
 * A navigation bar that shows its items as {@link LottieAnimationView} icons.
 *
 * When all items fit, they are placed in a {@link RelativeLayout}; otherwise they are placed in a
 * {@link LinearLayout} inside a scroll view.
 */
public class NavigationBarView extends FrameLayout {
    /**
     * Item carries no fields, so layoutItems uses only the number of items, never their contents.
     */
    public static class Item {}
    public interface OnItemSelectedListener {}

    /**
     * Boxed so that null can mean "no selection"; SavedState writes this null case as its own
     * flag.
     */
    private Integer selectedItemId;
    private Item[] items;
    private ColorStateList iconTintColor;
    private ColorStateList selectedIconTintColor;
    /**
     * One icon view per item, in the same order as items; each layoutItems call replaces this
     * array.
     */
    private ImageView[] itemIcons;
    /**
     * When non-null, selectItem tints this view back to iconTintColor before clearing it;
     * layoutItems sets it to null because the old views have been removed.
     */
    private ImageView selectedIcon;
    /**
     * lastWidth and lastHeight hold the measured size at the last relayout started by
     * onSizeChanged; both start at 0.
     */
    private int lastWidth;
    private int lastHeight;

    public NavigationBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the color to be used to tint the unselected icon.
     */
    public void setIconTintColor(@ColorInt int color) {
        // valueOf makes a single-color list that applies in every state; selectItem applies it to
        // the previously selected icon.
        iconTintColor = ColorStateList.valueOf(color);
    }

    /**
     * Sets the color to be used to tint the selected icon.
     */
    public void setSelectedIconTintColor(@ColorInt int color) {
        selectedIconTintColor = ColorStateList.valueOf(color);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    }

    /**
     * Attempts to select a particular item.
     *
     * @param itemId the resource id of the item to select
     */
    public void setSelectedItemId(@IdRes int itemId) {
        // notify is true here, so the call reaches selectItem(int) and selectedItemId is updated.
        selectItem(itemId, true);
    }

    /**
     * Returns the resource id of the selected item.
     *
     * @return Resource id of the selected item, or null if there is no selected item.
     */
    @IdRes
    @Nullable
    public Integer getSelectedItemId() {
        return selectedItemId;
    }

    /**
     * Sets all the items. Existing items are removed.
     *
     * @param newItems The new items.
     */
    public void setItems(Item... newItems) {
        // The varargs array is copied into a new array, so later element changes in the caller's
        // array do not alter the stored items; an empty call gives a zero-length array and no
        // icons.
        items = new Item[newItems.length];
        System.arraycopy(newItems, 0, items, 0, newItems.length);
        // If the view is not measured yet, layoutItems returns at once and onSizeChanged builds
        // the bar later.
        layoutItems();
    }

    /**
     * With notify false, nothing is changed, not even selectedItemId.
     */
    private void selectItem(@IdRes int itemId, boolean notify) {
        if (notify) {
            selectItem(itemId);
        }
    }

    /**
     * Tints the previously selected icon back to the unselected color, if one is set, and records
     * the new id; it does not look up an icon for itemId.
     */
    private void selectItem(@IdRes int itemId) {
        if (selectedIcon != null) {
            if (iconTintColor != null) {
                ImageViewCompat.setImageTintList(selectedIcon, iconTintColor);
            }

            selectedIcon = null;
        }

        selectedItemId = itemId;
    }

    private void layoutItems() {
        if (items == null) {
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Only a 0×0 size counts as "not measured"; if just one side is zero, layout still
        // proceeds.
        if (measuredWidth == 0 && measuredHeight == 0) {
            return;
        }

        Context context = getContext();
        Resources resources = context.getResources();
        ViewGroup parent;
        // In landscape an item is item_size wide and item_size_long tall; otherwise the two are
        // swapped, so the long side always runs along the stacking axis.
        boolean isLandscape = resources.getBoolean(R.bool.is_landscape);
        int itemWidth = resources.getDimensionPixelSize(isLandscape
                ? R.dimen.navigation_bar_item_size : R.dimen.navigation_bar_item_size_long);
        int itemHeight = resources.getDimensionPixelSize(isLandscape
                ? R.dimen.navigation_bar_item_size_long : R.dimen.navigation_bar_item_size);
        int width = itemWidth * items.length;
        // The test is "strictly greater", so an exact fit counts as fitting: 5 landscape items of
        // 60 px in a 300 px height give 300 > 300, which is false, so the RelativeLayout is used.
        boolean itemsFit = !(isLandscape ? itemHeight * items.length > measuredHeight : width > measuredWidth);
        // Every call discards the previous container and icons and builds them again from scratch.
        removeAllViews();

        if (itemsFit) {
            parent = new RelativeLayout(context);
            // RelativeLayout rules refer to siblings by id, so every icon also gets a generated id
            // below.
            parent.setId(ViewCompat.generateViewId());
            addView(parent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            FrameLayout itemsParent;
            LayoutParams itemsParentParams;
            // The scroll view scrolls along the stacking axis and fills the parent on the other
            // axis.
            if (isLandscape) {
                itemsParent = new ScrollView(context);
                itemsParentParams =
                        new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                itemsParent = new HorizontalScrollView(context);
                itemsParentParams =
                        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            itemsParent.setId(ViewCompat.generateViewId());

            addView(itemsParent, itemsParentParams);

            // A ScrollView or HorizontalScrollView takes one direct child, so the icons go into
            // this LinearLayout.
            LinearLayout itemsLayout = new LinearLayout(context);

            itemsLayout.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            itemsLayout.setId(ViewCompat.generateViewId());
            itemsParent.addView(itemsLayout,
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parent = itemsLayout;
        }

        // The old selected view was removed by removeAllViews, so the reference is dropped here.
        selectedIcon = null;

        itemIcons = new ImageView[items.length];

        for (int i = 0, itemsLength = items.length; i < itemsLength; i++) {
            Item item = items[i];
            // Each icon has a fixed itemWidth × itemHeight size and CENTER scaling, so its content
            // is drawn at its own size and not stretched.
            LottieAnimationView imageView = new LottieAnimationView(context);
            imageView.setId(ViewCompat.generateViewId());
            if (!itemsFit) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(itemWidth, itemHeight);

                parent.addView(imageView, layoutParams);
                itemIcons[i] = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                // The first icon has no rule and sits at the layout's start; each later icon is
                // placed below (landscape) or right of (portrait) the one before it, so
                // itemIcons[i - 1] must be stored before the next pass.
                if (i > 0) {
                    layoutParams.addRule(isLandscape ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF,
                            itemIcons[i - 1].getId());
                }

                parent.addView(imageView, layoutParams);
                itemIcons[i] = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

        // Applies the stored selection again to the rebuilt icons.
        if (selectedItemId != null) {
            selectItem(selectedItemId);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Compares with the size of the last relayout, not with oldw/oldh; while items is null the
        // size is not recorded.
        if (items != null && (measuredWidth != lastWidth || measuredHeight != lastHeight)) {
            lastWidth = measuredWidth;
            lastHeight = measuredHeight;
            layoutItems();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other type, such as a plain super state, is passed to the superclass
        // unchanged.
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            selectedItemId = savedState.selectedItemId;

            // Update display
            if (selectedItemId != null) {
                selectItem(selectedItemId);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.selectedItemId = selectedItemId;
        return savedState;
    }

    /**
     * Adds only the selected item id to FrameLayout's saved state.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Parcelable classes need this CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        Integer selectedItemId;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Writes a presence byte (1 or 0), then the int only when an id is present; the Parcel
            // constructor reads them back in that same order.
            out.writeByte((byte) (selectedItemId != null ? 1 : 0));
            if (selectedItemId != null) {
                out.writeInt(selectedItemId);
            }
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Any byte other than 1 is read as "no selection".
            boolean hasSelection = (in.readByte() == 1);
            selectedItemId = hasSelection ? in.readInt() : null;
        }
    }
}
