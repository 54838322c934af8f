/*
 * Produces a value of the requested config type and records it through RemoteConfigWriter under
 * the given prefix. Without refresh, it writes and returns the value from
 * ConfigDefaults.defaultValue straight away. With refresh, it first sets a minimum fetch interval
 * and runs fetchAndActivate on the IO dispatcher, then checks the last fetch status before
 * producing that same value. Any exception, including a missing instance, is rethrown unless
 * parseEvenWhenError is set; in that case the value is returned anyway, and it is written only
 * when an instance exists.
 */
package app.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import config.RemoteConfigWriter
import configtype.ConfigType
import configdefaults.ConfigDefaults

/**
 * Loads values from Firebase Remote Config.
 */
class RemoteConfigLoader(private val remoteConfig: FirebaseRemoteConfig?) {

    /**
     * Load remote config.
     */
    suspend fun <T> loadRemoteConfig(
        type: ConfigType<T>,
        refresh: Boolean,
        parseEvenWhenError: Boolean,
        prefix: String
    ): T {
        // The whole load sits in one try, so the missing-instance check and the status checks
        // below also reach the catch handling.
        return try {
            // A null instance becomes an exception so that parseEvenWhenError can still yield a
            // value from the catch block, where nothing is written.
            if (remoteConfig == null) {
                throw IllegalStateException("No Firebase Remote Config is available on the device.")
            }

            // Without refresh, no fetch is made: the value is written and returned immediately.
            if (!refresh) {
                val config = ConfigDefaults.defaultValue(type)
                RemoteConfigWriter.write(config, prefix, remoteConfig)
                config
            } else {
                // Both calls are awaited on Dispatchers.IO; 60 * 60 * 12 = 43200 seconds is the
                // minimum fetch interval, so a refresh within that window may not reach the
                // server.
                withContext(Dispatchers.IO) {
                    (
                        remoteConfig.setConfigSettingsAsync(
                            FirebaseRemoteConfigSettings.Builder()
                                .setMinimumFetchIntervalInSeconds(60L * 60L * 12L)
                                .build()
                        )
                    ).await()
                    remoteConfig.fetchAndActivate().await()
                }

                // With parseEvenWhenError set, the fetch status is not checked at all.
                if (parseEvenWhenError)
                    ConfigDefaults.defaultValue(type).let {
                        RemoteConfigWriter.write(it, prefix, remoteConfig)
                        it
                    }
                else {
                    // Status of the last fetch: 0 and 1 are failures, -1 and 2 allow parsing, anything else is unknown.
                    when (remoteConfig.info.lastFetchStatus) {
                        0 -> {
                            throw IllegalStateException("Couldn't fetch Firebase Remote Config at the first time.")
                        }
                        1 -> {
                            throw IllegalStateException("Couldn't fetch new Firebase Remote Config.")
                        }
                        // Statuses 2 and -1 are handled identically: write, then return the value.
                        2 -> {
                            ConfigDefaults.defaultValue(type).let {
                                RemoteConfigWriter.write(it, prefix, remoteConfig)
                                it
                            }
                        }
                        -1 -> {
                            ConfigDefaults.defaultValue(type).let {
                                RemoteConfigWriter.write(it, prefix, remoteConfig)
                                it
                            }
                        }
                        else -> {
                            throw IllegalStateException("Unknown error while fetching Firebase Remote Config.")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // With the flag set, any failure raised in the try is swallowed and the value is still
            // produced.
            if (parseEvenWhenError) {
                ConfigDefaults.defaultValue(type).let {
                    // The value is written only when an instance exists; with a null instance it
                    // is just returned.
                    remoteConfig?.let { config ->
                        RemoteConfigWriter.write(it, prefix, config)
                    }
                    it
                }
            } else {
                // Rethrows the original exception, so callers see either the status messages above
                // or the fetch error itself.
                throw e
            }
        }
    }
}
