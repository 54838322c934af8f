/*
 * Connects an ApplyThemeActivity to its inflated layout. The constructor looks up each required
 * view in source and stores it on the target's fields. It also gives the close, buy and apply
 * buttons debounced click listeners that call the matching target methods. The target and the
 * three clickable views are kept so that unbind can later clear those fields and detach the
 * listeners.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ApplyThemeActivity_ViewBinding implements Unbinder
{
    private ApplyThemeActivity target;

    private View closeView;

    private View buyView;

    private View applyThemeView;

    public ApplyThemeActivity_ViewBinding( ApplyThemeActivity target, View source )
    {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing from source or the view has another
        // type; the quoted description names the field in that error.
        target.mTitleTextView = Utils.findRequiredViewAsType( source, R.id.titleTextView, "field 'mTitleTextView'", TextView.class );
        target.mPreviewImage = Utils.findRequiredViewAsType( source, R.id.previewImage, "field 'mPreviewImage'", ImageView.class );
        target.mPreviewProgress = Utils.findRequiredView( source, R.id.previewProgress, "field 'mPreviewProgress'" );
        // The close view is stored on mCloseButton as a plain View, so it is not cast.
        view = Utils.findRequiredView( source, R.id.closeX, "field 'mCloseButton' and method 'onCloseButtonClicked'" );
        target.mCloseButton = view;
        closeView = view;
        // The debouncing listener ignores a second tap that arrives before the first has been
        // handled, so a quick double tap runs onCloseButtonClicked once.
        view.setOnClickListener( new DebouncingOnClickListener()
            {
                @Override
                public void doClick( View v )
                {
                    target.onCloseButtonClicked();
                }
            } );
        view = Utils.findRequiredView( source, R.id.buyButton, "field 'mBuyButton' and method 'onBuyButtonClicked'" );
        // findRequiredView already checked that the view exists; castView only checks that it is a
        // Button.
        target.mBuyButton = Utils.castView( view, R.id.buyButton, "field 'mBuyButton'", Button.class );
        buyView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
            {
                @Override
                public void doClick( View v )
                {
                    target.onBuyButtonClicked();
                }
            } );
        view = Utils.findRequiredView( source, R.id.applyThemeButton, "field 'mApplyThemeButton' and method 'onApplyThemeButtonClicked'" );
        target.mApplyThemeButton = Utils.castView( view, R.id.applyThemeButton, "field 'mApplyThemeButton'", Button.class );
        applyThemeView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
            {
                @Override
                public void doClick( View v )
                {
                    target.onApplyThemeButtonClicked();
                }
            } );
    }

    @Override
    public void unbind()
    {
        ApplyThemeActivity target = this.target;
        // A null target means unbind already ran, so a second call throws instead of clearing the
        // fields again.
        if( target == null )
        {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        this.target = null;

        target.mTitleTextView = null;
        target.mPreviewImage = null;
        target.mPreviewProgress = null;
        target.mCloseButton = null;
        target.mBuyButton = null;
        target.mApplyThemeButton = null;

        // Removing the listeners stops the views from holding anonymous listeners that reference
        // the unbound target.
        closeView.setOnClickListener( null );
        closeView = null;
        buyView.setOnClickListener( null );
        buyView = null;
        applyThemeView.setOnClickListener( null );
        applyThemeView = null;
    }
}
