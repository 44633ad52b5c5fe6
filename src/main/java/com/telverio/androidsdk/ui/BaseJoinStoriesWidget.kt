package com.telverio.androidsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JoinStoriesAnalyticsCallback
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.R
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.player.animation.StoryPlayerFromThumbAnimationHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class BaseJoinStoriesWidget @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attributeSet, defStyle) {

    private val viewModel = JoinStoryViewModel.getInstance(context)
    private var viewed75 = false
    private var viewed50 = false
    private var firstClick = false
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of mainLocalScope.
     */
    private val job = SupervisorJob()
    private val coroutineContext = Dispatchers.Main + job + CoroutineName("StoryCardView")

    /**
     * The local coroutine scope for this view, running on the main dispatcher.
     */
    protected val mainLocalScope = CoroutineScope(coroutineContext)

    /**
     * The current alias for this view.
     */
    protected var currentAlias: String = ""
    private val itemsViewed: MutableList<Boolean> = mutableListOf()

    /**
     * The listener for the JoinStories SDK.
     */
    var joinStoriesListener: JoinStoriesListener? = null

    /**
     * Pass in a JoinStoriesAnalyticsCallback instance in order to receive
     * analytics data from the SDK.
     */
    var analyticsCallback: JoinStoriesAnalyticsCallback? = null

    /**
     * The story player for this view, see [StoryPlayer]
     */
    protected lateinit var _storyPlayer: StoryPlayer

    /**
     * This is called when the user clicks a story from the stories list.
     * [stories] is the list of stories that the player can navigate through.
     * [storyValue] is the story that was clicked.
     */
    protected fun onStorySelected(stories: List<StoryValue>, storyValue: StoryValue) {
        // The index is -1 when storyValue is not in stories, and it is passed unchanged to both
        // the holder lookup and loadStories.
        val storyIdx = stories.indexOf(storyValue)

        // Throws if setStoryPlayer has not been called first, because _storyPlayer is lateinit.
        _storyPlayer.apply {
            setStoryPlayerAnimationHandler(
                StoryPlayerFromThumbAnimationHandler(
                    this as View,
                    findViewHolderForAdapterPosition(storyIdx)?.itemView ?: this@BaseJoinStoriesWidget,
                    this@BaseJoinStoriesWidget.rootView
                )
            )
            loadStories(stories, storyIdx)
        }

        // Only the first click on this widget instance reports FirstClickOnWidget; every later
        // click reports AdditionalClickOnWidget.
        if (!firstClick) {
            viewModel.sendEvent(
                context.getString(R.string.event_firstClickOnWidget),
                currentAlias,
                storyValue.url
            ) {
                analyticsCallback?.onAnalyticsCallback(JoinStoriesEventType.FirstClickOnWidget, it)
            }
            firstClick = true
        } else {
            viewModel.sendEvent(
                context.getString(R.string.event_additionalClickOnWidget),
                currentAlias,
                storyValue.url
            ) {
                analyticsCallback?.onAnalyticsCallback(JoinStoriesEventType.AdditionalClickOnWidget, it)
            }
        }
    }

    private fun updateItemsViewed() {
        adapter?.let {
            for (i in 0 until it.itemCount) {
                val child: View? = layoutManager?.findViewByPosition(i)
                // The list grows one entry per adapter position the first time through. If the
                // adapter later shrinks, old entries beyond itemCount stay and still count toward
                // the total.
                if (itemsViewed.size < it.itemCount) {
                    itemsViewed.add(child != null && child.isVisible)
                } else {
                    // Entries only go from false to true, so an item counts as viewed once it has
                    // been laid out and visible at any scroll position, even after it scrolls away
                    // again.
                    if (!itemsViewed[i]) itemsViewed[i] = child != null && child.isVisible
                }
            }
        }
    }

    /**
     * We use a scroll listener to listen to 50% and 75% of views
     * events.
     */
    protected val itemsViewedListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            adapter?.let {
                // Once the 75% event has been sent, tracking stops entirely, so later scrolls cost
                // nothing.
                if (!viewed75) {
                    updateItemsViewed()

                    val totalViewed = itemsViewed.count { seen ->
                        seen
                    }

                    // Example: 3 of 4 items seen gives 75, which fires both the 50 and 75 events
                    // in the same scroll callback if neither was sent yet.
                    val percentViewed = (totalViewed.toFloat() / it.itemCount.toFloat()) * 100

                    if (percentViewed >= 50 && !viewed50) {
                        viewModel.sendEvent(
                            context.getString(R.string.event_componentVisible50),
                            currentAlias
                        ) {
                            analyticsCallback?.onAnalyticsCallback(
                                JoinStoriesEventType.ComponentVisible50,
                                it
                            )
                        }
                        viewed50 = true
                    }

                    if (percentViewed >= 75 && !viewed75) {
                        // The flag is set before sending, so a second scroll during the send
                        // cannot queue a duplicate event.
                        viewed75 = true
                        viewModel.sendEvent(
                            context.getString(R.string.event_componentVisible75),
                            currentAlias
                        ) {
                            analyticsCallback?.onAnalyticsCallback(
                                JoinStoriesEventType.ComponentVisible75,
                                it
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Force the use of a story player by the view, if you need a
     * pre-configured instance of a story player.
     *
     * @param storyPlayer the player to use.
     */
    fun setStoryPlayer(storyPlayer: StoryPlayer) {
        // A listener already set on a pre-configured player is kept. Otherwise the widget's
        // current listener is copied, so a listener assigned to the widget later does not reach
        // this player.
        if (storyPlayer.joinStoriesListener == null)
            storyPlayer.joinStoriesListener = joinStoriesListener

        storyPlayer.setOnPlayerDismissed {
            joinStoriesListener?.onStoryPlayerOnlyDismissed(it)
        }
        this._storyPlayer = storyPlayer
    }
}
