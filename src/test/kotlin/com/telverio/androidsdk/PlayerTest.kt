/*
 * Robolectric tests of StoryPlayer, opened either from a thumb in a StoryScaffoldView or on its
 * own by alias. The tests drive it by calling each story page's JavaScript interface directly and
 * by feeding touch events to the pager. item waits until the pager holds a page whose WebView URL
 * contains a slug, and page reaches that page's JavascriptHandler through Robolectric's WebView
 * shadow. Recorder lines check the listener order and the dismiss states, while visibility and
 * child count show whether the player closed.
 */
package com.telverio.androidsdk

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings.RenderPriority
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.telverio.androidsdk.ui.JoinStoryViewModel
import com.telverio.androidsdk.ui.StoryScaffoldView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.player.item.JavascriptHandler
import com.telverio.androidsdk.ui.player.item.StoryPlayerItem
import com.telverio.androidsdk.ui.player.viewpager.CustomViewPager
import com.telverio.androidsdk.ui.thumb.StoryThumbLayout
import com.telverio.androidsdk.ui.thumb.StoryThumbViewedIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: Activity
    private lateinit var player: StoryPlayer
    private val recorder = Recorder()

    @Before
    fun setUp() {
        activity = startApp()
        player = StoryPlayer(activity)
    }

    /**
     * The pager is the player's first child, so it exists only while the player is open.
     */
    private val pager get() = player.getChildAt(0) as CustomViewPager

    /**
     * Each page holds its WebView as its first child.
     */
    private fun webView(item: StoryPlayerItem) = item.getChildAt(0) as WebView

    /**
     * The page of the story whose URL holds [slug], once the pager has made it
     */
    private fun item(slug: String): StoryPlayerItem {
        // Checks for a child first, because the pager getter needs one to exist.
        waitUntil { player.childCount > 0 && pager.children().any { webView(it as StoryPlayerItem).url!!.contains(slug) } }
        return pager.children().map { it as StoryPlayerItem }.first { webView(it).url!!.contains(slug) }
    }

    /**
     * What the story page's script calls
     */
    private fun page(slug: String) = shadowOf(webView(item(slug))).getJavascriptInterface("JavaScriptHandler") as JavascriptHandler

    private fun startStandalone(alias: String) {
        activity.setContentView(FrameLayout(activity).apply { addView(player) })
        player.joinStoriesListener = recorder
        player.startPlayer(alias)
    }

    @Test
    fun tapOnSecondThumbOpensItsStoryThenEndsMoveOnAndTheLastCloses() {
        val widget = StoryScaffoldView(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(widget, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 120))
            addView(player)
        })
        widget.joinStoriesListener = recorder
        widget.setStoryPlayer(player)
        widget.startThumbView("home")
        waitUntil { widget.childCount == 3 }
        val thumb = widget.getChildAt(1) as StoryThumbLayout
        // The thumb's viewed indicator, found inside its first child, serves as its loader.
        val loader = (thumb.getChildAt(0) as FrameLayout).children().filterIsInstance<StoryThumbViewedIndicator>().single()
        thumb.performClick()

        // Pages load with a prerender visibility fragment on their URL.
        assertTrue(webView(item("city-market")).url!!.endsWith("#visibilityState=prerender"))
        assertEquals(1, pager.currentItem)
        // The shown page renders first, though the pager made it before its neighbours.
        assertEquals(listOf(RenderPriority.NORMAL, RenderPriority.HIGH, RenderPriority.NORMAL),
            listOf("morning-run", "city-market", "night-trains").map { (webView(item(it)).settings as RoboWebSettings).renderPriority })
        // The loader runs until the page reports ready, then stops and takes the thumb's viewed
        // colour.
        assertTrue(loader.isStarted)
        page("city-market").onStoryReadyAndLoaded()
        waitUntil { "loaded" in recorder.calls }
        assertFalse(loader.isStarted)
        assertEquals(thumb.storyViewedIndicatorColor, loader.color)

        // noNextPage moves the player to the next page; on the last page it closes the player and
        // empties it.
        page("city-market").noNextPage()
        waitUntil { pager.currentItem == 2 }
        page("night-trains").noNextPage()
        waitUntil { player.visibility == View.GONE && player.childCount == 0 }
    }

    @Test
    fun standalonePlayerOpensTheFirstStoryReportsItAndDismissCloses() {
        startStandalone("sport")
        assertTrue(webView(item("cup-final")).url!!.endsWith("#visibilityState=prerender"))
        assertEquals(0, pager.currentItem)
        assertEquals(View.VISIBLE, player.visibility)
        page("cup-final").onStoryReadyAndLoaded()
        page("cup-final").onLinkClick("https://shop.example/boots")
        waitUntil { "loaded" in recorder.calls }

        player.dismiss()
        waitUntil { player.visibility == View.GONE }
        // Calls come in the order fetch success, link, loaded, then a manual dismiss.
        assertEquals(listOf("success", "link https://shop.example/boots", "loaded", "dismissed OnDismissManual"), recorder.calls)
    }

    @Test
    fun storyEndsAndStartsMoveBetweenPagesAndTheLastEndClosesAuto() {
        startStandalone("sport")
        page("cup-final").noNextPage()
        waitUntil { pager.currentItem == 1 }
        // noPreviousPage goes back one page.
        page("trail-day").noPreviousPage()
        waitUntil { pager.currentItem == 0 }
        // A page switch right after the end means the page went on inside the story.
        page("cup-final").noNextPage()
        page("cup-final").switchPage()
        waitUntil { pager.currentItem == 0 }
        // Called again with no switch after it, the end moves on.
        page("cup-final").noNextPage()
        waitUntil { pager.currentItem == 1 }
        page("trail-day").noNextPage()
        waitUntil { player.visibility == View.GONE }
        // Ending the last page dismisses with OnDismissAuto.
        assertEquals("dismissed OnDismissAuto", recorder.calls.last())
    }

    @Test
    fun closingButtonAndSwipesCloseManuallyAndMuteIsSaved() {
        startStandalone("sport")
        // Mute and unmute from the page reach the view model's stored flag.
        page("cup-final").onMuteClick()
        assertTrue(JoinStoryViewModel.getInstance(activity).muteStory)
        page("cup-final").onUnmuteClick()
        assertFalse(JoinStoryViewModel.getInstance(activity).muteStory)
        (item("cup-final").children().filterIsInstance<ImageView>().single()).performClick()
        waitUntil { player.visibility == View.GONE }

        player.startPlayer("sport")
        item("cup-final")
        // A downward drag of 300 closes the player manually.
        swipe(from = 100f to 100f, to = 100f to 400f)
        waitUntil { player.visibility == View.GONE }

        player.startPlayer("sport")
        item("cup-final")
        // Rightward on the first page: beyond it.
        swipe(from = 50f to 100f, to = 250f to 100f)
        waitUntil { player.visibility == View.GONE }
        // The button, the downward swipe and the rightward swipe each count as one manual dismiss.
        assertEquals(3, recorder.calls.count { it == "dismissed OnDismissManual" })
    }

    @Test
    fun standaloneUnknownAliasReportsTheErrorAndStaysClosed() {
        // An unknown alias gives only the error 404 line; the player never shows and builds no
        // pages.
        startStandalone("nowhere")
        waitUntil { recorder.calls.isNotEmpty() }
        assertEquals(listOf("error 404"), recorder.calls)
        assertEquals(View.GONE, player.visibility)
        assertEquals(0, player.childCount)
    }

    /**
     * A gesture as the pager sees it while the story page under it holds the touch: each event
     * goes through its interception.
     */
    private fun swipe(from: Pair<Float, Float>, to: Pair<Float, Float>) {
        // All three events share one down time and event time; only their actions and positions
        // matter.
        val time = SystemClock.uptimeMillis()
        // onTouchEvent is never called here, so any close must come from the pager's interception
        // alone.
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, at) ->
            pager.onInterceptTouchEvent(MotionEvent.obtain(time, time, action, at.first, at.second, 0))
        }
    }
}
