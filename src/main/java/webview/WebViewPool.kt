package webview

import android.content.Context
import android.webkit.WebView

/**
 * WebViews preloaded by URL, so a web paywall opens on a page that is already loaded.
 */
object WebViewPool {
    private val views = mutableMapOf<String, WebView>()

    fun get(url: String): WebView? = views[url]

    fun create(context: Context, url: String): WebView =
        WebView(context.applicationContext).also {
            views[url] = it
            it.loadUrl(url)
        }

}

/** True until the page has finished loading. */
val WebView.isLoading: Boolean get() = progress < 100
