package com.belnovik.billing.intro.model

import com.belnovik.billing.paywall.model.SerialParcelable

/** The three intro pages (title and image each) and the continue button's text. */
data class IntroSetup(
    val page1Title: String,
    val page1ImageResId: Int,
    val page2Title: String,
    val page2ImageResId: Int,
    val page3Title: String,
    val page3ImageResId: Int,
    val continueButtonText: String,
) : SerialParcelable()
