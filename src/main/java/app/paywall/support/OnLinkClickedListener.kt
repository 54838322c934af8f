/*
 * Callback that receives a tapped link URL and returns true to consume the tap.
 */
package app.paywall.support

internal interface OnLinkClickedListener {
    fun onLinkClicked(url: String): Boolean
}
