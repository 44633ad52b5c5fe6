package com.telverio.androidsdk.ui.player.item

import android.webkit.JavascriptInterface

/**
 * Added to the story's WebView as "JavaScriptHandler": each method is one the page's script calls,
 * handed on to [provider]. The calls arrive on a WebView thread, not the UI thread.
 */
class JavascriptHandler(private val provider: JavascriptProvider) {
    @JavascriptInterface
    fun noPreviousPage() = provider.noPreviousPage()

    @JavascriptInterface
    fun noNextPage() = provider.noNextPage()

    @JavascriptInterface
    fun switchPage() = provider.switchPage()

    /**
     * The link comes from the page's script as it is.
     */
    @JavascriptInterface
    fun onLinkClick(link: String) = provider.onLinkClick(link)

    @JavascriptInterface
    fun onMessageDebugging(message: String) = provider.onMessageDebugging(message)

    /**
     * The page's script calls this once its story is ready.
     */
    @JavascriptInterface
    fun onStoryReadyAndLoaded() = provider.onStoryReadyAndLoaded()

    @JavascriptInterface
    fun onUnmuteClick() = provider.onUnmuteClick()

    @JavascriptInterface
    fun onMuteClick() = provider.onMuteClick()
}
