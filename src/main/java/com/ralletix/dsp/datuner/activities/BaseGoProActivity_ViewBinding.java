/*
 * Connects a BaseGoProActivity to its layout. The content container, progress bar, close button
 * and go-pro button are required and must exist. The restorePurchase and watchAdButton views are
 * optional and looked up with findViewById. Debounced click listeners forward taps to the
 * activity's handlers. The views holding listeners are kept so unbind can remove them, and a
 * second unbind throws.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BaseGoProActivity_ViewBinding implements Unbinder
{
    private BaseGoProActivity target;

    private View closeView;

    private View restorePurchaseView;

    private View goProView;

    private View watchAdView;

    public BaseGoProActivity_ViewBinding( BaseGoProActivity target, View source )
    {
        this.target = target;

        View view;
        target.mContentElements = Utils.findRequiredView( source, R.id.contentElements, "field 'mContentElements'" );
        // findViewById returns null when the layout lacks the view; castView then leaves
        // mRestorePurchase null instead of throwing.
        view = source.findViewById( R.id.restorePurchase );
        target.mRestorePurchase = Utils.castView( view, R.id.restorePurchase, "field 'mRestorePurchase'", TextView.class );
        // Without the view there is no listener, and restorePurchaseView stays null for unbind.
        if( view != null )
        {
            restorePurchaseView = view;
            view.setOnClickListener( new DebouncingOnClickListener()
                {
                    @Override
                    public void doClick( View v )
                    {
                        target.onRestorePurchaseClicked();
                    }
                } );
        }
        target.mProgressBar = Utils.findRequiredView( source, R.id.progressBar, "field 'mProgressBar'" );
        // The close and go-pro buttons bind only their click methods, so no target field is set
        // for them.
        view = Utils.findRequiredView( source, R.id.closeButton, "method 'onCloseButtonClicked'" );
        closeView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onCloseButtonClicked();
            }
        } );
        view = Utils.findRequiredView( source, R.id.goProButton, "method 'onGoProButtonClicked'" );
        goProView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void doClick( View v )
            {
                target.onGoProButtonClicked();
            }
        } );
        // The watch-ad button is optional; a layout without it never calls onWatchAdButtonClicked.
        view = source.findViewById( R.id.watchAdButton );
        if ( view != null )
        {
            watchAdView = view;
            view.setOnClickListener( new DebouncingOnClickListener()
            {
                @Override
                public void doClick( View v )
                {
                    target.onWatchAdButtonClicked();
                }
            } );
        }
    }

    @Override
    public void unbind()
    {
        BaseGoProActivity target = this.target;
        if( target == null )
        {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        this.target = null;

        target.mContentElements = null;
        target.mRestorePurchase = null;
        // mRestorePurchase is cleared even when it was never found, which is harmless.
        target.mProgressBar = null;

        // The optional views were never stored when absent, so they are checked before their
        // listeners are removed.
        if( restorePurchaseView != null )
        {
            restorePurchaseView.setOnClickListener( null );
            restorePurchaseView = null;
        }

        closeView.setOnClickListener( null );
        closeView = null;
        goProView.setOnClickListener( null );
        goProView = null;

        if ( watchAdView != null )
        {
            watchAdView.setOnClickListener( null );
            watchAdView = null;
        }
    }
}
