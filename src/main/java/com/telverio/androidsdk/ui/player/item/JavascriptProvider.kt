package com.telverio.androidsdk.ui.player.item

/**
 * Receives the calls that the story page's script makes through [JavascriptHandler].
 */
interface JavascriptProvider {
    /**
     * Each method runs on the WebView thread the handler was called on.
     */
    fun noPreviousPage()
    fun noNextPage()
    fun switchPage()
    fun onLinkClick(link: String)
    fun onMessageDebugging(message: String)
    fun onStoryReadyAndLoaded()
    fun onUnmuteClick()
    fun onMuteClick()
}
