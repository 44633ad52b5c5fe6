package com.telverio.androidsdk

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.squareup.picasso.PicassoProvider
import com.telverio.androidsdk.ui.StoryScaffoldView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.thumb.StoryThumbLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThumbWidgetTest {
    private lateinit var activity: Activity
    private lateinit var widget: StoryScaffoldView
    private lateinit var player: StoryPlayer
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        stub
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        JoinStories.init(activity, TEAM)
        widget = StoryScaffoldView(activity)
        player = StoryPlayer(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(widget, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 120))
            addView(player)
        })
        widget.joinStoriesListener = object : JoinStoriesListener {
            override fun onStoryFetchSuccess() { calls += "success" }
            override fun onStoryFetchEmpty() { calls += "empty" }
            override fun onStoryFetchError(e: StoryException) { calls += "error ${e.errorCode}" }
        }
        widget.setStoryPlayer(player)
    }

    @Test
    fun startThumbViewShowsOneThumbPerStory() {
        widget.startThumbView("home")
        waitUntil { calls.isNotEmpty() }
        println("calls=$calls children=${widget.childCount} items=${widget.adapter?.itemCount} w=${widget.width} h=${widget.height}")
        assertEquals(listOf("success"), calls)
        val labels = (0 until widget.childCount).map { (widget.getChildAt(it) as StoryThumbLayout).labelView.text.toString() }
        assertEquals(listOf("Morning run", "City market", "Night trains"), labels)
        widget.getChildAt(1).performClick()
        waitUntil { player.visibility == View.VISIBLE }
        waitUntil { player.childCount > 0 }
        println("player children=${player.childCount} ${player.getChildAt(0)}")
    }
}
