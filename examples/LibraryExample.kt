/*
 * The library's example: an app screen under Robolectric (Android's stand-in here) with a thumb
 * widget, a card list and the story player over them, fed by the stories replacement in stubs/.
 * Run: mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telverio.examples

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.telverio.androidsdk.JoinStoriesAnalyticsCallback
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.startApp
import com.telverio.androidsdk.stub
import com.telverio.androidsdk.ui.BaseJoinStoriesWidget
import com.telverio.androidsdk.ui.StoryScaffoldView
import com.telverio.androidsdk.ui.card.ListStoryCardView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.player.item.JavascriptHandler
import com.telverio.androidsdk.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryExample {

    /**
     * Walks the view tree depth first and collects the text of each TextView in child order; views
     * that are neither TextViews nor groups add nothing, so an empty group gives an empty list.
     */
    private fun texts(view: ViewGroup): List<String> = (0 until view.childCount).map { view.getChildAt(it) }.flatMap {
        when (it) {
            is TextView -> listOf(it.text.toString())
            is ViewGroup -> texts(it)
            else -> listOf()
        }
    }

    /**
     * Prints what the widget's listener and analytics callback receive
     */
    private fun report(name: String, widget: BaseJoinStoriesWidget): MutableList<String> {
        // The list is returned empty and filled later by the listener, which is why the test polls
        // it with waitUntil; analytics callbacks are only printed, never added here.
        val received = mutableListOf<String>()
        // One object takes both roles, so a single instance is set as the widget's listener and as
        // its analytics callback.
        val callbacks = object : JoinStoriesListener, JoinStoriesAnalyticsCallback {
            override fun onStoryFetchSuccess() { received += "onStoryFetchSuccess" }
            override fun onStoryFetchEmpty() { received += "onStoryFetchEmpty" }
            override fun onStoryFetchError(e: StoryException) { received += "onStoryFetchError ${e.errorCode}" }
            override fun onStoryPlayerOnlyLoaded() { received += "onStoryPlayerOnlyLoaded" }
            override fun onAnalyticsCallback(event: JoinStoriesEventType, data: AnalyticsWidgetValue) {
                println("$name analytics callback: ${data.eventType} (alias ${data.cpWidgetAlias})")
            }
        }
        widget.joinStoriesListener = callbacks
        widget.analyticsCallback = callbacks
        return received
    }

    @Test
    fun appScreenWithWidgetsAndPlayer() {
        // The app's part: init, a layout with both widgets and the player over them.
        val activity = startApp()
        val thumbs = StoryScaffoldView(activity)
        val cards = ListStoryCardView(activity)
        val player = StoryPlayer(activity)
        // A FrameLayout stacks its children, so the player added last lies over the two widgets;
        // it stays GONE until it is opened.
        activity.setContentView(FrameLayout(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(thumbs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
                addView(cards, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300))
            })
            addView(player)
        })
        // The callbacks are set before the widgets start, so no fetch result can arrive before a
        // listener is there to record it.
        val thumbCalls = report("thumb widget", thumbs)
        val cardCalls = report("card list", cards)
        // Both widgets share one player, so a tap in either one opens the same view.
        thumbs.setStoryPlayer(player)
        cards.setStoryPlayer(player)
        thumbs.startThumbView("home")
        cards.startCardView("sport")
        // Waits for a fetch result from each widget and for three children in the thumb widget,
        // since the second of them is tapped below.
        waitUntil { thumbCalls.isNotEmpty() && cardCalls.isNotEmpty() && thumbs.childCount == 3 }

        println("thumb widget (home) shows: ${texts(thumbs).joinToString(", ")}")
        println("card list (sport) shows: ${texts(cards).joinToString(", ")}")

        // A tap on the second thumb opens the player on its story.
        thumbs.getChildAt(1).performClick()
        // The player's first child is the pager it adds on opening; the pager creates its pages
        // only once measured, so the second check waits for them.
        waitUntil { player.childCount > 0 && (player.getChildAt(0) as ViewGroup).childCount > 0 }
        // Each page holds its story's WebView as first child; single throws unless exactly one URL
        // ends in the prerender state.
        val shown = (player.getChildAt(0) as ViewGroup).let { pager ->
            (0 until pager.childCount).map { (pager.getChildAt(it) as ViewGroup).getChildAt(0) as WebView }
        }.single { it.url!!.endsWith("visibilityState=prerender") }
        println("player opened on: ${shown.url}")
        // The story page reports it is ready, as its script would.
        (shadowOf(shown).getJavascriptInterface("JavaScriptHandler") as JavascriptHandler).onStoryReadyAndLoaded()
        waitUntil { "onStoryPlayerOnlyLoaded" in thumbCalls }
        waitUntil { stub.eventsOfType("firstClickOnWidget").isNotEmpty() }
        // Events sent after the awaited one have no condition to poll, so a short pause lets them
        // arrive before printing.
        Thread.sleep(300)

        println("thumb widget listener: ${thumbCalls.joinToString(", ")}")
        println("card list listener: ${cardCalls.joinToString(", ")}")
        stub.events.forEach { println("analytics server received: ${it["eventType"].asString} (alias ${it["cpWidgetAlias"].asString})") }
    }
}
