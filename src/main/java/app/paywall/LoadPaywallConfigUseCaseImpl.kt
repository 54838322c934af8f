package app.paywall

import app.remoteconfig.RemoteConfigLoader
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallJsonConfig
import config.RemoteConfigWriter
import org.json.JSONObject
import kotlin.reflect.full.createInstance

/**
 * Fetches the raw remote-config JSON and writes it into a freshly created [PaywallConfig].
 * Unparseable JSON is treated as an empty object.
 */
class LoadPaywallConfigUseCaseImpl(
    private val remoteConfig: RemoteConfigLoader
) : LoadPaywallConfigUseCase {

    override suspend operator fun invoke(params: LoadPaywallConfigUseCaseParams): PaywallConfig {
        val config = remoteConfig.loadRemoteConfig(
            PaywallJsonConfig::class,
            forceRemote = params.refresh,
            isCampaign = true,
            subKey = "paywall_${params.prefix}",
        ) as PaywallJsonConfig

        // A null or malformed JSON string becomes an empty object, so the config keeps its
        // constructor defaults instead of failing.
        val json = try {
            JSONObject(config.json.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }

        // createInstance throws unless PaywallConfig has a constructor callable without arguments.
        val baseConfig = PaywallConfig::class.createInstance()
        RemoteConfigWriter.write(baseConfig, json)

        return baseConfig
    }
}
