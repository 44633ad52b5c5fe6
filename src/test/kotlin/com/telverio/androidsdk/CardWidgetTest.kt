/*
 * Robolectric tests of the grid and list card widgets against the stub server. Each test puts a
 * widget in a fresh activity beside a shared player, starts a fetch by alias, and runs the main
 * looper until the cards appear. It then checks the layout, the analytics counts and the player's
 * behaviour. show must come before the start call, because it attaches the listener, the analytics
 * callback and the player.
 */
package com.telverio.androidsdk

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager
import com.telverio.androidsdk.ui.card.GridStoryCardView
import com.telverio.androidsdk.ui.card.ListStoryCardView
import com.telverio.androidsdk.ui.card.StoryCardItem
import com.telverio.androidsdk.ui.card.StoryCardView
import com.telverio.androidsdk.ui.player.StoryPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardWidgetTest {
    private lateinit var activity: Activity
    private lateinit var player: StoryPlayer
    /**
     * Each test instance gets its own Recorder, so calls do not carry over between tests.
     */
    private val recorder = Recorder()

    @Before
    fun setUp() {
        activity = startApp()
        player = StoryPlayer(activity)
    }

    /**
     * The widget and the player share one frame as the activity's content; the widget takes the
     * full width and the given height in pixels.
     */
    private fun <T : StoryCardView> show(widget: T, height: Int): T {
        activity.setContentView(FrameLayout(activity).apply {
            addView(widget, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
            addView(player)
        })
        widget.joinStoriesListener = recorder
        widget.analyticsCallback = recorder
        widget.setStoryPlayer(player)
        return widget
    }

    /**
     * Counts the events the stub server received for one type, not those handed to the callback;
     * startApp clears them before each test.
     */
    private fun sent(eventType: String) = stub.eventsOfType(eventType).size

    @Test
    fun gridShowsOneCardPerStoryInTheConfiguredColumnsAndRebuildsAfterRotation() {
        val grid = show(GridStoryCardView(activity), 470)
        // Both numbers show up in the checks below: 12 as the gap between neighbouring cards, and
        // 3 as the span count.
        grid.configureGridLayout(12, 3)
        grid.startCardView("home")
        waitUntil { grid.childCount == 3 }

        assertEquals(listOf("success"), recorder.calls)
        assertTrue(grid.children().all { it is StoryCardItem })
        assertEquals(3, (grid.layoutManager as StaggeredGridLayoutManager).spanCount)
        val (first, second, third) = grid.children()
        // First and third cards share a top, so all three sit in one row.
        assertEquals(first.top, third.top)
        assertEquals(12, second.left - first.right)
        assertEquals(12, third.left - second.right)

        val before = grid.adapter
        // After switching to landscape and asking for layout, the grid must get a new adapter that
        // still holds the same three items.
        RuntimeEnvironment.setQualifiers("+land")
        grid.requestLayout()
        waitUntil { grid.adapter !== before && grid.childCount == 3 }
        assertEquals(3, grid.adapter!!.itemCount)
    }

    @Test
    fun listShowsCardsInARowAndReportsVisibilityOnceEach() {
        val list = show(ListStoryCardView(activity), 400)
        list.startCardView("home")
        // Also waits for the 50% visibility event, which is sent once the cards show.
        waitUntil { list.childCount == 2 && sent("componentVisible50") == 1 }

        assertEquals(LinearLayoutManager.HORIZONTAL, (list.layoutManager as LinearLayoutManager).orientation)
        val (first, second) = list.children()
        assertEquals(first.top, second.top)
        // With no spacing set, list cards sit 8 apart.
        assertEquals(8, second.left - first.right)
        assertEquals(0, sent("componentVisible75"))

        // A far scroll brings enough into view for the 75% event. Scrolling back and forward again
        // must not send either event a second time.
        list.scrollBy(1000, 0)
        waitUntil { sent("componentVisible75") == 1 }
        list.scrollBy(-1000, 0)
        list.scrollBy(1000, 0)
        // A fixed sleep, because the check is that nothing more arrives.
        Thread.sleep(300)
        assertEquals(1, sent("componentVisible50"))
        assertEquals(1, sent("componentVisible75"))
    }

    @Test
    fun tapOnACardOpensThePlayerOnItsStoryAndReportsTheClicks() {
        val list = show(ListStoryCardView(activity), 400)
        list.startCardView("sport")
        waitUntil { list.childCount == 2 }

        // Tapping the second card opens the player on page 1 and sends one first click, carrying
        // that story's URL.
        list.getChildAt(1).performClick()
        waitUntil { player.visibility == View.VISIBLE && sent("firstClickOnWidget") == 1 }
        assertEquals(1, (player.getChildAt(0) as ViewPager).currentItem)
        assertEquals("https://stories.example/trail-day?referrer=sdk-android&lpd=2026-10-28T07:45:00Z",
            stub.eventsOfType("firstClickOnWidget").single()["cpGoToUrl"].asString)

        // A later tap moves the player to page 0 and counts as an additional click, so the first
        // click count stays at 1.
        list.getChildAt(0).performClick()
        waitUntil { sent("additionalClickOnWidget") == 1 }
        assertEquals(0, (player.getChildAt(0) as ViewPager).currentItem)
        assertEquals(1, sent("firstClickOnWidget"))
    }
}
