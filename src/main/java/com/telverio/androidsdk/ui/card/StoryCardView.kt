/*
 * Shows stories as a list of cards. startCardView fetches stories for an alias through the shared
 * view model on a coroutine, reports analytics and listener callbacks, and installs an adapter
 * over the result. The adapter sizes each card with the subclass's addCustomLayoutParam, using the
 * container size captured in onMeasure. The view holder copies this view's styling properties onto
 * each item. When measuring detects a rotation, the adapter is rebuilt from the cached stories so
 * new cards get the new size.
 */
package com.telverio.androidsdk.ui.card

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.R
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.extensions.dp
import com.telverio.androidsdk.ui.BaseJoinStoriesWidget
import com.telverio.androidsdk.ui.JoinStoryViewModel

import kotlinx.coroutines.launch

import retrofit2.HttpException

abstract class StoryCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseJoinStoriesWidget(context, attrs, defStyleAttr) {

    /**
     * Taken from the latest measure specs in onMeasure and passed to addCustomLayoutParam as
     * height and then width when card views are created.
     */
    private var containerHeight: Int = 0
    private var containerWidth: Int = 0

    var cardRadius = 8

    var cardElevation = 8

    var hasPlayButton = true

    var labelSize = -1f

    var labelColor = Color.WHITE

    var typeface: Typeface? = null

    var withLabel: Boolean = true

    var hasOverlay: Boolean = true

    private val viewModel: JoinStoryViewModel = JoinStoryViewModel.getInstance(context)

    /**
     * Holds the fetched stories so onMeasure can rebuild the adapter after a rotation; each
     * successful fetch appends to it, and it is never cleared here.
     */
    private val localStories = mutableListOf<StoryValue>()

    private var orientation = resources.configuration.orientation

    /**
     * Only HttpException is caught, so other failures from the fetch propagate out of the
     * coroutine. An empty result leaves the current adapter in place.
     */
    fun startCardView(joinAlias: String, timeout: Long = 10L, customParameters: Map<String, String> = mapOf()) {
        currentAlias = joinAlias
        mainLocalScope.launch {
            try {
                val stories = viewModel.fetchStories(joinAlias, WidgetType.CardType, timeout, _storyPlayer.playerShowShareButton, customParameters)
                // This event is sent before the emptiness check, so it fires for empty results
                // too.
                viewModel.sendEvent(context.getString(R.string.event_storiesFetched), joinAlias) {
                    analyticsCallback?.onAnalyticsCallback(JoinStoriesEventType.StoriesFetched, it)
                }
                if (stories.isEmpty()) {
                    joinStoriesListener?.onStoryFetchEmpty()
                } else {
                    adapter = StoryCardAdapter(stories)
                    localStories.addAll(stories)
                    joinStoriesListener?.onStoryFetchSuccess()
                }
            } catch (e: HttpException) {
                // A null message becomes an empty string, and the HTTP status code is passed along
                // with it.
                joinStoriesListener?.onStoryFetchError(StoryException(e.message ?: "", e.code()))
            }
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        containerWidth = MeasureSpec.getSize(widthSpec)
        containerHeight = MeasureSpec.getSize(heightSpec)

        // Rebuild the cards after a rotation so they pick up the new container size
        if (orientation != resources.configuration.orientation) {
            adapter = null
            // A fresh adapter makes the RecyclerView create new holders, so onCreateViewHolder
            // reads the updated container size.
            adapter = StoryCardAdapter(localStories)
            // The stored orientation is updated only after the rebuild, so each rotation triggers
            // a single rebuild.
            orientation = resources.configuration.orientation
        }

        super.onMeasure(widthSpec, heightSpec)
    }

    abstract fun addCustomLayoutParam(height: Int, width: Int): ViewGroup.LayoutParams

    inner class StoryCardAdapter(private val stories: List<StoryValue>) :
        RecyclerView.Adapter<StoryCardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryCardViewHolder {
            val storyItem = StoryCardItem(parent.context)
            // Arguments go in the abstract method's order, height first and then width.
            storyItem.layoutParams = addCustomLayoutParam(containerHeight, containerWidth)
            return StoryCardViewHolder(storyItem)
        }

        override fun getItemCount(): Int = stories.size

        override fun onBindViewHolder(holder: StoryCardViewHolder, position: Int) = holder.bind(stories, position)
    }

    inner class StoryCardViewHolder(private val item: StoryCardItem) :
        RecyclerView.ViewHolder(item) {

        /**
         * Styling is read when the holder is bound, so property changes reach only cards bound
         * afterwards.
         */
        fun bind(stories: List<StoryValue>, position: Int) {
            val story = stories[position]
            item.setRadius(cardRadius.dp)
            item.setCardElevation(cardElevation.dp)
            item.hasPlayButton = hasPlayButton
            item.typeface = this@StoryCardView.typeface
            item.labelColor = this@StoryCardView.labelColor
            item.withLabel = this@StoryCardView.withLabel
            item.hasOverlay = this@StoryCardView.hasOverlay
            item.labelSize = this@StoryCardView.labelSize
            item.setOnClickListener {
                onStorySelected(stories, story)
                // The player-started callback is registered again on every click, after the story
                // is selected.
                _storyPlayer.setOnPlayerStarted {
                    joinStoriesListener?.onStoryPlayerOnlyLoaded()
                }
            }
            item.loadStory(story)
        }
    }

    companion object {
        /**
         * Evaluates to 0.5625.
         */
        const val CARD_SIZE_RATIO = 9f/16f
    }
}
