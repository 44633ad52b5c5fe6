package com.telverio.androidsdk.ui.player.item

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telverio.androidsdk.data.model.StoryValue

/**
 * The story page's client while the story runs: a navigation away from the story is a link the
 * user followed, handed to [listener] instead of loaded in the player, and each finished load of
 * the story page gets the mute state again. The progress bar settings are kept for the page; the
 * item styles the bar once the page reports it is ready.
 */
class WebViewWithCallback(
    private val webView: WebView,
    private val story: StoryValue,
    private val listener: StoryPlayerItemListener,
    private val muteStory: Boolean,
    val progressBarDefaultColor: String?,
    val progressBarFillColor: String?,
    val progressBarThickness: Int?,
    val progressBarRadius: Int?
) : WebViewClient() {

    /**
     * False lets the WebView load the URL itself; true keeps it from loading.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Compared without the fragment, so the same URL with another fragment stays, while any
        // other change in path or query counts as a link.
        val link = request.url.toString()
        // The story page itself, with any fragment, stays in the player.
        if (link.substringBefore("#") == story.url.substringBefore("#")) return false
        listener.onStoryLinkClick(link)
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Runs after every finished load, reloads included, with the mute state fixed when this
        // client was made; the result is ignored.
        webView.evaluateJavascript("window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(21,${muteStory})", null)
    }
}
