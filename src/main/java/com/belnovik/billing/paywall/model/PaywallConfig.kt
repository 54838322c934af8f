/*
 * A mutable model with a no-argument constructor. SerialParcelable therefore rebuilds it by
 * creating an empty instance and setting each field in declaration order. Adding, removing or
 * reordering properties changes the parcel layout.
 */
package com.belnovik.billing.paywall.model

/**
 * The remote paywall config ("paywall_<prefix>_json"). Null texts and colours use the app's
 * resources; values starting with '@' name manifest meta-data.
 */
class PaywallConfig : SerialParcelable() {
    /**
     * False by default, so no intro is shown unless the config turns it on.
     */
    var showIntro: Boolean = false
    var type: String? = null
    var url: String? = null
    /**
     * buttonMode, type and navIcon hold plain strings that are matched against the enum str
     * values. Null means no value was given.
     */
    var buttonMode: String? = null
    var rewardedAdUnitId: String? = null
    var revenueCatOffering: String? = null
    /**
     * An ISO-8601 duration that defaults to one day. Unlike the other strings it is never null.
     */
    var rewardedPeriodLength: String = "P1D"
    var statusBarColor: String? = null
    var navIcon: String? = null
    var backButtonColor: String? = null
    var backgroundColor: String? = null
    var gradientStartColor: String? = null
    var gradientEndColor: String? = null
    var titleText: String? = null
    var titleTextColor: String? = null
    var subtitleText: String? = null
    var subtitleTextColor: String? = null
    /**
     * imageSvg and imageUrl are separate optional sources, both null by default.
     */
    var imageSvg: String? = null
    var imageUrl: String? = null
    var buttonColor: String? = null
    var buttonTitleText: String? = null
    var buttonTitleTextColor: String? = null
    var buttonSubtitleText: String? = null
    var buttonSubtitleTextColor: String? = null
    /**
     * The ad and start buttons and their legal texts repeat the main button's colour and text
     * properties, each with the same null rule.
     */
    var adButtonColor: String? = null
    var adButtonTitleText: String? = null
    var adButtonTitleTextColor: String? = null
    var adButtonSubtitleText: String? = null
    var adButtonSubtitleTextColor: String? = null
    var startButtonColor: String? = null
    var startButtonTitleText: String? = null
    var startButtonTitleTextColor: String? = null
    var startButtonSubtitleText: String? = null
    var startButtonSubtitleTextColor: String? = null
    var belowButtonText: String? = null
    var belowButtonTextColor: String? = null
    var legalText: String? = null
    var legalTextColor: String? = null
    var adLegalText: String? = null
    var adLegalTextColor: String? = null
    var startLegalText: String? = null
    var startLegalTextColor: String? = null
    var restorePurchaseColor: String? = null
    var restorePurchaseTextColor: String? = null
    var pagerIndicatorColor: String? = null
    var pagerIndicatorStrokeColor: String? = null
    /**
     * Groups 1 to 3 each repeat the title, subtitle and image URL properties, with the same null
     * rule as the single title and subtitle.
     */
    var title1Text: String? = null
    var title1TextColor: String? = null
    var subtitle1Text: String? = null
    var subtitle1TextColor: String? = null
    var image1Url: String? = null
    var title2Text: String? = null
    var title2TextColor: String? = null
    var subtitle2Text: String? = null
    var subtitle2TextColor: String? = null
    var image2Url: String? = null
    var title3Text: String? = null
    var title3TextColor: String? = null
    var subtitle3Text: String? = null
    var subtitle3TextColor: String? = null
    var image3Url: String? = null
}
