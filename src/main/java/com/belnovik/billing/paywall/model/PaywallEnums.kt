package com.belnovik.billing.paywall.model

/** The config value of each enum is its str (compared ignoring case). */
enum class PaywallButtonMode(val str: String) { GoPro("GoPro"), RewardedAd("RewardedAd"), Start("Start") }

enum class PaywallType(val str: String) { Web("Web"), Pager("Pager") }

enum class PaywallNavIcon(val str: String) { Close("Close"), Off("Off") }
