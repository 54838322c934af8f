/*
 * Receives each event, action and exception a tracker logs, and changes of the pro status.
 */
package analytics

import android.os.Bundle

interface TrackerListener {
    fun onProStatusChanged(isPremium: Boolean)
    fun onEventLogged(eventName: String, bundle: Bundle?)
    fun onActionLogged(category: String, action: String, label: String)
    fun onExceptionLogged(throwable: Throwable)
}
