package app.paywall

import app.remoteconfig.RemoteConfigLoader
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallJsonConfig
import config.RemoteConfigWriter
import org.json.JSONObject
import configtype.ConfigType

/**
 * Fetches the raw remote-config JSON and writes it into a freshly created [PaywallConfig].
 * Unparseable JSON is treated as an empty object.
 */
class LoadPaywallConfigUseCaseImpl(
    private val remoteConfig: RemoteConfigLoader
) : LoadPaywallConfigUseCase {

    override suspend operator fun invoke(params: LoadPaywallConfigUseCaseParams): PaywallConfig {
        val config = remoteConfig.loadRemoteConfig(
            ConfigType { PaywallJsonConfig() },
            refresh = params.refresh,
            parseEvenWhenError = true,
            prefix = "paywall_${params.prefix}",
        )

        // A null or malformed JSON string becomes an empty object, so the config keeps its
        // constructor defaults instead of failing.
        val json = try {
            JSONObject(config.json.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }

        val baseConfig = PaywallConfig()
        RemoteConfigWriter.write(baseConfig, json)

        return baseConfig
    }
}
