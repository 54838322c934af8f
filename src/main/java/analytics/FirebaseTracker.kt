/*
 * Forwards events, actions and exceptions to Firebase Analytics or Crashlytics through the
 * firebase helper, then hands the unchanged arguments to every registered listener. setEnabled
 * only gates the Firebase part, so listeners keep hearing calls while disabled. Each Firebase call
 * is wrapped so that a failure is printed and does not stop listener delivery.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Tracker on Firebase Analytics (events, actions) and Crashlytics (exceptions). Listeners hear every
 * call, also while disabled or when Firebase is not set up.
 */
class FirebaseTracker(private val context: Context) : Tracker {
    private val listeners = mutableListOf<TrackerListener>()
    private var enabled = true

    private fun firebase(block: () -> Unit) {
        // When disabled, the block is not run at all. Any Exception from Firebase, such as an
        // uninitialised app, is printed and swallowed.
        if (enabled) try { block() } catch (e: Exception) { e.printStackTrace() }
    }

    override fun logEvent(eventName: String) = logEventWithParams(eventName, null)

    override fun logEventWithParams(eventName: String, params: Bundle?) {
        // Only the Firebase name has spaces turned into underscores, so "Go Pro shown" is sent as
        // "Go_Pro_shown". Listeners receive the original name.
        firebase { FirebaseAnalytics.getInstance(context).logEvent(eventName.replace(' ', '_'), params) }
        listeners.forEach { it.onEventLogged(eventName, params) }
    }

    override fun logAction(category: String, action: String, label: String) {
        firebase {
            // The category becomes the event name, and action and label travel as the params
            // "action" and "label".
            FirebaseAnalytics.getInstance(context).logEvent(category.replace(' ', '_'),
                Bundle().apply { putString("action", action); putString("label", label) })
        }
        listeners.forEach { it.onActionLogged(category, action, label) }
    }

    override fun logException(throwable: Throwable) {
        firebase { FirebaseCrashlytics.getInstance().recordException(throwable) }
        listeners.forEach { it.onExceptionLogged(throwable) }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun addListener(listener: TrackerListener) {
        listeners.add(listener)
    }
}
