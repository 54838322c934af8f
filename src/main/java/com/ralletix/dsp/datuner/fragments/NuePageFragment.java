/*
 * Builds and shows one page with a primary text, a secondary text, an image and an optional close
 * button, all configured through the fragment's argument Bundle. Both public factories go through
 * a private builder that stores the texts, colours, close settings and layout choice, then add the
 * image source: a drawable id or a URL. onCreateView reads those arguments back, picks one of two
 * layouts, binds and fills the views, and then looks up who receives close clicks. The parent
 * fragment is checked first, then the activity, and it throws if neither implements CloseListener.
 */
package com.ralletix.dsp.datuner.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.utils.GlideUtils;
import com.cyrolin.dsp.datuna.R;

public class NuePageFragment extends Fragment {

    private CloseListener closeListener;
    TextView mPrimaryText;

    TextView mSecondaryText;

    ImageView mImage;

    ImageView mCloseButton;

    /**
     * Adds a drawable id to the common arguments; onCreateView shows it only when no image URL was
     * stored.
     */
    public static NuePageFragment newInstanceWithImageRes(String primaryText, String secondaryText, int imageResId, int primaryTextColor, int secondaryTextColor, boolean showClose, int closeButtonTint, boolean newDesign) {
        NuePageFragment fragment = newInstance(primaryText, secondaryText, primaryTextColor, secondaryTextColor, showClose, closeButtonTint, newDesign);
        // getArguments() cannot be null here because newInstance always calls setArguments before
        // returning.
        fragment.getArguments().putInt(ARG_IMAGE_RES_ID, imageResId);
        return fragment;
    }

    /**
     * Adds a URL, which onCreateView loads through GlideUtils in preference to any drawable id.
     */
    public static NuePageFragment newInstanceWithImageUrl(String primaryText, String secondaryText, String imageUrl, int primaryTextColor, int secondaryTextColor, boolean showClose, int closeButtonTint, boolean newDesign) {
        NuePageFragment fragment = newInstance(primaryText, secondaryText, primaryTextColor, secondaryTextColor, showClose, closeButtonTint, newDesign);
        fragment.getArguments().putString(ARG_IMAGE_URL, imageUrl);
        return fragment;
    }

    /**
     * Keeping every setting in the arguments Bundle, rather than in fields, lets the framework
     * restore the page when it recreates the fragment.
     */
    private static NuePageFragment newInstance(String primaryText, String secondaryText, int primaryTextColor, int secondaryTextColor, boolean showClose, int closeButtonTint, boolean newDesign) {
        NuePageFragment fragment = new NuePageFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PRIMARY_TEXT, primaryText);
        args.putString(ARG_SECONDARY_TEXT, secondaryText);
        args.putBoolean(ARG_SHOW_CLOSE, showClose);
        args.putInt(ARG_PRIMARY_TEXT_COLOR, primaryTextColor);
        args.putInt(ARG_SECONDARY_TEXT_COLOR, secondaryTextColor);
        args.putInt(ARG_CLOSE_BUTTON_COLOR, closeButtonTint);
        args.putBoolean(ARG_NEW_DESIGN, newDesign);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_PRIMARY_TEXT = "ARG_PRIMARY_TEXT";
    private static final String ARG_SECONDARY_TEXT = "ARG_SECONDARY_TEXT";
    private static final String ARG_IMAGE_URL = "ARG_IMAGE_URL";
    private static final String ARG_IMAGE_RES_ID = "ARG_IMAGE_RES_ID";
    private static final String ARG_SHOW_CLOSE = "ARG_SHOW_CLOSE";
    private static final String ARG_PRIMARY_TEXT_COLOR = "ARG_PRIMARY_TEXT_COLOR";
    private static final String ARG_SECONDARY_TEXT_COLOR = "ARG_SECONDARY_TEXT_COLOR";
    private static final String ARG_CLOSE_BUTTON_COLOR = "ARG_CLOSE_BUTTON_COLOR";
    private static final String ARG_NEW_DESIGN = "ARG_NEW_DESIGN";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the original layout is used and the views keep whatever the layout
        // defines.
        boolean newDesign = false;
        if (args != null) {
            newDesign = getArguments().getBoolean(ARG_NEW_DESIGN);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(newDesign ? R.layout.fragment_nue_page_new_design : R.layout.fragment_nue_page, container, false);

        // Binding must follow inflation and come before any use of the view fields. Both layouts
        // must contain all four bound ids, or the binding throws.
        ButterKnife.bind(this, v);
        if (args != null) {
            String primaryText = getArguments().getString(ARG_PRIMARY_TEXT);
            String secondaryText = getArguments().getString(ARG_SECONDARY_TEXT);
            String imageUrl = getArguments().getString(ARG_IMAGE_URL);
            // getInt yields 0 when the key is absent, as it is for a page built from a URL.
            int imageResId = getArguments().getInt(ARG_IMAGE_RES_ID);
            int primaryTextColor = getArguments().getInt(ARG_PRIMARY_TEXT_COLOR);
            int secondaryTextColor = getArguments().getInt(ARG_SECONDARY_TEXT_COLOR);
            boolean showClose = getArguments().getBoolean(ARG_SHOW_CLOSE);
            int closeTint = getArguments().getInt(ARG_CLOSE_BUTTON_COLOR);

            mPrimaryText.setText(primaryText);
            mSecondaryText.setText(secondaryText);

            // The URL wins: the drawable id is applied only when no ARG_IMAGE_URL value was
            // stored.
            if (imageUrl != null) {
                GlideUtils.withFragment(this).load(imageUrl).into(mImage);
            } else {
                mImage.setImageResource(imageResId);
            }

            mPrimaryText.setTextColor(primaryTextColor);
            mSecondaryText.setTextColor(secondaryTextColor);
            // The tint is applied even when the close button ends up hidden.
            ColorStateList colorStateList = ColorStateList.valueOf(closeTint);
            ImageViewCompat.setImageTintList(mCloseButton, colorStateList);
            mCloseButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            if (showClose) {
                mCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // closeListener is read when the click happens, so it sees the value
                        // resolved below rather than the null it holds at this point.
                        closeListener.onCloseClicked();
                    }
                });
            }
        }
        // The parent fragment takes precedence over the hosting activity as close listener
        final FragmentActivity activity = getActivity();
        // This lookup also runs when there are no arguments, so every page needs a host that
        // implements CloseListener.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof CloseListener) {
            closeListener = (CloseListener) parentFragment;
        }

        if (closeListener == null && activity instanceof CloseListener) {
            closeListener = (CloseListener) activity;
        }

        if (closeListener == null) {
            // Failing here surfaces a missing listener when the view is created, not on the first
            // close click. The message names the activity even when the fragment is nested.
            throw new ClassCastException(String.format("%s doesn't implement %s but have to.", activity.getClass().getSimpleName(), CloseListener.class.getSimpleName()));
        }

        return v;
    }

}
