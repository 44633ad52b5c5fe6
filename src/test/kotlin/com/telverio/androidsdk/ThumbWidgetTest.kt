/*
 * Builds a StoryScaffoldView thumb row in a Robolectric activity and checks what it shows and
 * reports for each alias. Each test gets a fresh scaffold and player from widget(), starts it on
 * an alias and then polls with waitUntil, because loading and reporting finish later. The results
 * come from recorder, which is both the widget's listener and its analytics callback, and from
 * stub's recorded event bodies.
 */
package com.telverio.androidsdk

import android.app.Activity
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.telverio.androidsdk.ui.StoryScaffoldView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.thumb.StoryThumbLayout
import com.telverio.androidsdk.ui.thumb.StoryThumbViewedIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThumbWidgetTest {
    private lateinit var activity: Activity
    private val recorder = Recorder()
    private lateinit var player: StoryPlayer

    @Before
    fun setUp() {
        activity = startApp()
    }

    /**
     * Each call replaces the activity's content with a new scaffold and a new player, and it
     * points the player field at the newest one. The listeners and the player are attached before
     * the test calls startThumbView.
     */
    private fun widget(attrs: AttributeSet? = null): StoryScaffoldView {
        val widget = StoryScaffoldView(activity, attrs)
        player = StoryPlayer(activity)
        activity.setContentView(FrameLayout(activity).apply {
            // The 120 px row height is the base for the thumb width in
            // xmlAttributesReachTheThumbs.
            addView(widget, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 120))
            addView(player)
        })
        widget.joinStoriesListener = recorder
        widget.analyticsCallback = recorder
        widget.setStoryPlayer(player)
        return widget
    }

    /**
     * Casts every child, so a child that is not a StoryThumbLayout makes this throw.
     */
    private fun thumbs(widget: StoryScaffoldView) = widget.children().map { it as StoryThumbLayout }

    /**
     * single() fails unless the thumb's first child holds exactly one viewed indicator.
     */
    private fun indicator(thumb: StoryThumbLayout) =
        (thumb.getChildAt(0) as ViewGroup).children().filterIsInstance<StoryThumbViewedIndicator>().single()

    @Test
    fun startThumbViewShowsOneThumbPerStoryAndReportsIt() {
        val widget = widget()
        widget.startThumbView("home")
        val reported = listOf("storiesFetched", "widgetMounted")
        // The events must reach both sides: the bodies posted to stub and the events handed to
        // recorder.
        waitUntil {
            widget.childCount == 3 && stub.events.map { it["eventType"].asString }.containsAll(reported) &&
                recorder.events.map { it.eventType }.containsAll(reported)
        }

        // Exactly one listener outcome is recorded for one successful load.
        assertEquals(listOf("success"), recorder.calls)
        assertEquals(listOf("Morning run", "City market", "Night trains"), thumbs(widget).map { it.labelView.text.toString() })
        // Every posted event carries the alias the widget was started with.
        assertEquals(setOf("home"), stub.events.map { it["cpWidgetAlias"].asString }.toSet())
        assertEquals(setOf(TEAM), recorder.events.map { it.eventOwner }.toSet())
    }

    @Test
    fun emptyAliasReportsEmptyAndUnknownAliasReportsTheHttpError() {
        val widget = widget()
        widget.startThumbView("empty")
        waitUntil { recorder.calls.isNotEmpty() }
        assertEquals(listOf("empty"), recorder.calls)
        // No adapter is set when the alias has no stories.
        assertNull(widget.adapter)

        // The same widget is reused, so this outcome is appended to recorder.calls as the second
        // entry.
        widget.startThumbView("nowhere")
        waitUntil { recorder.calls.size == 2 }
        assertEquals("error 404", recorder.calls[1])
    }

    @Test
    fun xmlAttributesReachTheThumbs() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.labelColor, "#FF00AA00")
            .addAttribute(R.attr.thumbViewSpacing, "10")
            .addAttribute(R.attr.storyViewedIndicatorColor, "#FF0000FF")
            .build()
        val widget = widget(attrs)
        widget.startThumbView("sport")
        waitUntil { widget.childCount == 2 }

        val thumb = thumbs(widget)[0]
        assertEquals(Color.parseColor("#FF00AA00"), thumb.labelView.currentTextColor)
        // 70% of the 120 px row for the thumb, plus the spacing.
        assertEquals(84 + 10, thumb.layoutParams.width)
        assertEquals(Color.parseColor("#FF0000FF"), thumb.storyViewedIndicatorColor)
    }

    @Test
    fun tappedStoryShowsViewedThenAndWhenBoundAgain() {
        val first = widget()
        first.startThumbView("home")
        waitUntil { first.childCount == 3 }
        thumbs(first)[1].performClick()
        // The player reports the story it shows once its page is laid out.
        waitUntil { player.childCount > 0 && player.getChildAt(0).isLaidOut }

        val again = widget()
        again.startThumbView("home")
        waitUntil { again.childCount == 3 }
        // The first two thumbs are taken: index 0 was never tapped, and index 1 is the story
        // tapped in the first widget.
        val (untouched, viewed) = thumbs(again)
        assertEquals(View.VISIBLE, indicator(viewed).visibility)
        assertEquals(Color.GRAY, indicator(viewed).color)
        // The ring in the new widget is drawn still, while the thumb tapped in the first widget
        // keeps its started ring.
        assertFalse(indicator(viewed).isStarted)
        assertEquals(View.GONE, indicator(untouched).visibility)
        assertTrue(indicator(thumbs(first)[1]).isStarted)
        // Recycled for a story not viewed, the thumb drops the viewed ring.
        again.adapter!!.bindViewHolder(again.getChildViewHolder(viewed), 0)
        assertEquals(View.GONE, indicator(viewed).visibility)
    }
}
