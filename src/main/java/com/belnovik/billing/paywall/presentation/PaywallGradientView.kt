package com.belnovik.billing.paywall.presentation

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

/**
 * The paywall background: a vertical gradient from the start to the end colour over the background colour.
 */
class PaywallGradientView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun setup(backgroundColor: Int, startColor: Int, endColor: Int) {
        setBackgroundColor(backgroundColor)
        foreground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(startColor, endColor))
    }
}
