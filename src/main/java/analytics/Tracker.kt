package analytics

import android.os.Bundle

/**
 * The app's analytics sink: events, actions and exceptions; listeners hear each one logged.
 */
interface Tracker {
    fun logEvent(eventName: String)
    fun logEventWithParams(eventName: String, params: Bundle?)
    fun logAction(category: String, action: String, label: String)
    fun logException(throwable: Throwable)
    fun setEnabled(enabled: Boolean)
    fun addListener(listener: TrackerListener)

    /** The paywall library's name for logEvent. */
    fun track(event: String) = logEvent(event)
}
