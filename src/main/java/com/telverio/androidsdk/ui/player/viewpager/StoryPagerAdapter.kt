/*
 * Builds one story player view per page and keeps a map from each story to its view, so a change
 * of primary page can reach every page made so far. Each new page copies the adapter's current
 * settings and starts prefetching its story. Only the index the player opened with is prefetched
 * as "prerender"; every other page is prefetched as "hidden". When the pager picks a primary page,
 * that page alone gets high priority. Only that page and its direct neighbours stay unblocked.
 */
package com.telverio.androidsdk.ui.player.viewpager

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.ui.player.item.StoryPlayerItem
import kotlin.math.abs

internal class StoryPagerAdapter(
    val context: Context,
    private val stories: List<StoryValue>,
    private val openedIndex: Int
) : PagerAdapter() {

    /**
     * Filled only by instantiateItem. destroyItem removes the view from the container but keeps
     * its entry here, so setPrimaryItem still visits it.
     */
    var items: Map<StoryValue, StoryPlayerItem> = mutableMapOf<StoryValue, StoryPlayerItem>()
        private set

    var onDismissCallback: () -> Unit = { }
    var playerVerticalAnchor = PlayerVerticalAnchor.BOTTOM
    var horizontalMargins = 0
    var playerClosingButton: Boolean = true
    var muteStory: Boolean = false
    var playerCornerRadius = 0f
    var loadedStates: Map<StoryValue, Boolean> = mutableMapOf<StoryValue, Boolean>()
        private set

    override fun getCount(): Int = stories.size

    /**
     * instantiateItem returns the page view itself, so the view is its own key object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The settings are read once, here, so later changes to the adapter's fields reach only
        // pages made afterwards.
        val storyPlayerItem = StoryPlayerItem(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            playerVerticalAnchor = this@StoryPagerAdapter.playerVerticalAnchor
            horizontalMargins = this@StoryPagerAdapter.horizontalMargins
            playerClosingButton = this@StoryPagerAdapter.playerClosingButton
            muteStory = this@StoryPagerAdapter.muteStory
            onDismissCallback = this@StoryPagerAdapter.onDismissCallback
            playerCornerRadius = this@StoryPagerAdapter.playerCornerRadius
            prefetchStory(
                url = stories[position].url,
                firstFramePoster = stories[position].postersPath.firstFrame,
                if (position == openedIndex) "prerender" else "hidden"
            )
        }

        container.addView(storyPlayerItem)
        (items as MutableMap<StoryValue, StoryPlayerItem>)[stories[position]] = storyPlayerItem
        return storyPlayerItem
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // The index is the story's position, as the pager may make pages in any order.
        items.forEach { (story, storyPlayerItem) ->
            val index = stories.indexOf(story)
            storyPlayerItem.setIsHighPriority(index == position)
            // For example, with primary page 3, pages 0, 1 and 5 are blocked here, and pages 2, 3
            // and 4 are unblocked below.
            if (abs(position - index) > 1) storyPlayerItem.block(true)
        }

        if (position > 0)
            items[stories[position - 1]]?.block(false)

        items[stories[position]]?.block(false)

        if (position < stories.size - 1)
            items[stories[position + 1]]?.block(false)
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }
}
