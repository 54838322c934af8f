package paywall

import analytics.FirebaseTracker
import analytics.Tracker
import android.content.Context
import app.remoteconfig.RemoteConfigLoader
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The paywall library's entry point, one per process: its analytics tracker and its remote-config loader.
 */
class PaywallSdk private constructor(context: Context) {
    val tracker: Tracker = FirebaseTracker(context.applicationContext)
    val remoteConfig = RemoteConfigLoader(FirebaseRemoteConfig.getInstance())

    /** The tracker the app's AnalyticsTracker hands events on to. */
    val config: Tracker get() = tracker

    companion object {
        @Volatile private var instance: PaywallSdk? = null

        @JvmStatic
        fun getInstance(context: Context): PaywallSdk =
            instance ?: synchronized(this) { instance ?: PaywallSdk(context).also { instance = it } }
    }
}
