/*
 * Assigns the bound view fields of GoPro4Activity from the inflated layout after the base-class
 * binding. Every lookup here is required, so the layout must contain each id with a matching view
 * type, or binding fails with the quoted field description.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletix.dsp.datuner.views.GoProButton;
import com.ralletix.dsp.datuner.views.GoProGradientView;
import com.cyrolin.dsp.datuna.R;

import butterknife.internal.Utils;

public class GoPro4Activity_ViewBinding extends BaseGoProActivity_ViewBinding
{
    /**
     * Holds the activity whose fields this binding filled.
     */
    private GoPro4Activity activity;

    public GoPro4Activity_ViewBinding(GoPro4Activity activity, View view)
    {
        // Base fields are bound first, then the thirteen GoPro4 fields below.
        super(activity, view);

        this.activity = activity;
        activity.mContentElements = Utils.findRequiredView(view, R.id.contentElements, "field 'mContentElements'");
        activity.mCloseButton = Utils.findRequiredViewAsType(view, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
        activity.mGradient = Utils.findRequiredViewAsType(view, R.id.gradient, "field 'mGradient'", GoProGradientView.class);
        activity.mBackground = Utils.findRequiredViewAsType(view, R.id.background, "field 'mBackground'", ImageView.class);
        activity.mTitle = Utils.findRequiredViewAsType(view, R.id.title, "field 'mTitle'", TextView.class);
        activity.mRatio = Utils.findRequiredViewAsType(view, R.id.ratio, "field 'mRatio'", TextView.class);
        activity.mItem1 = Utils.findRequiredViewAsType(view, R.id.item1, "field 'mItem1'", TextView.class);
        activity.mItem2 = Utils.findRequiredViewAsType(view, R.id.item2, "field 'mItem2'", TextView.class);
        activity.mItem3 = Utils.findRequiredViewAsType(view, R.id.item3, "field 'mItem3'", TextView.class);
        activity.mItem4 = Utils.findRequiredViewAsType(view, R.id.item4, "field 'mItem4'", TextView.class);
        activity.mGoProButton = Utils.findRequiredViewAsType(view, R.id.goProButton, "field 'mGoProButton'", GoProButton.class);
        activity.mBelowButtonText = Utils.findRequiredViewAsType(view, R.id.belowButtonText, "field 'mBelowButtonText'", TextView.class);
        activity.mLegalText = Utils.findRequiredViewAsType(view, R.id.legalText, "field 'mLegalText'", TextView.class);
    }
}
