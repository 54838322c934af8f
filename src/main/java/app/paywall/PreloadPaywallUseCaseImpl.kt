/*
 * Reads one placement's remote-config keys into a preload config and settles which offering to
 * use. It then starts billing and warms up to two resources for that placement: a rewarded ad and
 * a web page. Placeholder values are filled into the page URL before the pool lookup, so the
 * filled-in URL is the pool key.
 */
package app.paywall

import ads.RewardedAdRegistry
import android.content.Context
import app.paywall.support.UiUtils
import app.remoteconfig.RemoteConfigLoader
import billing.BillingHelper
import com.belnovik.billing.paywall.model.PaywallButtonMode
import com.belnovik.billing.paywall.model.PaywallJsonConfig
import com.belnovik.billing.paywall.model.PaywallPreloadConfig
import com.belnovik.billing.paywall.model.PaywallType
import kotlinx.coroutines.delay
import config.RemoteConfigWriter
import org.json.JSONObject
import configtype.ConfigType
import webview.WebViewPool
import webview.isLoading

/**
 * After loading the config, preloads the appropriate paywall resource:
 * - If mode == RewardedAd: loads (or reuses) the rewarded ad from [RewardedAdRegistry].
 * - If type == Web and the url is not empty: reuses or creates a WebView via [WebViewPool].
 * With refresh set, waits until each preloaded resource has finished loading.
 */
class PreloadPaywallUseCaseImpl(
    private val app: Context,
    private val billing: BillingHelper,
    private val remoteConfig: RemoteConfigLoader,
    private val getPaywallPlaceholdersUseCase: GetPaywallPlaceholdersUseCase
) : PreloadPaywallUseCase {

    override suspend operator fun invoke(params: PreloadPaywallUseCaseParams) {
        val placement = params.placement
        val refresh = params.refresh
        // The placement is wrapped in underscores to form the key prefix; placement "main" gives
        // "paywall_main_".
        val prefix = "paywall_${placement}_"
        // Refresh is always false for this load; params.refresh only decides whether to wait for
        // the resources below.
        val conf = remoteConfig.loadRemoteConfig(
            ConfigType { PaywallJsonConfig() },
            refresh = false,
            parseEvenWhenError = true,
            prefix = prefix,
        )

        // Missing or malformed JSON becomes an empty object, so the preload config keeps its
        // default values.
        val json = try {
            JSONObject(conf.json.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }

        val config = PaywallPreloadConfig()
        RemoteConfigWriter.write(config, json)

        // A non-empty offering from remote config replaces the one in setup; null or empty leaves
        // setup as given.
        val offeringOverride = config.revenueCatOffering
        val setup = if (offeringOverride != null && offeringOverride.isNotEmpty()) {
            params.setup.copy(offeringId = offeringOverride)
        } else {
            params.setup
        }

        billing.initialize()

        // Only the rewarded-ad button mode yields an ad unit id; every other mode skips the ad.
        val adUnitId = when (config.buttonMode) {
            PaywallButtonMode.RewardedAd.str -> config.rewardedAdUnitId
            else -> null
        }
        if (!adUnitId.isNullOrEmpty()) {
            // Reuses the ad already registered for this unit id and creates one only if none
            // exists.
            val rewarded = RewardedAdRegistry.get(adUnitId)
                ?: RewardedAdRegistry.create(app, adUnitId)
            // Polls every 100 ms while the ad is loading, without any upper limit; without refresh
            // it returns at once.
            if (refresh) while (rewarded.isLoading()) delay(100)
        }
        val url = when (config.type) {
            PaywallType.Web.str -> config.url
            else -> null
        }
        if (!url.isNullOrEmpty()) {
            // Placeholders are built from the setup after the offering override, so the override
            // affects the values put into the URL.
            val placeholders = getPaywallPlaceholdersUseCase(
                GetPaywallPlaceholdersUseCaseParams(setup, config.rewardedPeriodLength)
            )
            val replacedUrl = UiUtils.replacePlaceholders(url, placeholders, setup.placeholders)

            // Lookup uses the filled-in URL, so different placeholder values give a different
            // pooled WebView.
            val webView = WebViewPool.get(replacedUrl) ?: WebViewPool.create(app, replacedUrl)
            // These settings are applied to reused and newly created WebViews alike.
            webView.settings.databaseEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.javaScriptEnabled = true
            if (refresh) while (webView.isLoading) delay(100)
        }
    }
}
