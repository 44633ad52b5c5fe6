package com.telverio.androidsdk.ui.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.view.doOnLayout
import androidx.viewpager.widget.ViewPager
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.config.PlayerStandaloneAnimationOrigin
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.ui.JoinStoryViewModel
import com.telverio.androidsdk.ui.player.animation.StoryPlayerAnimationHandler
import com.telverio.androidsdk.ui.player.animation.StoryPlayerAnimationListener
import com.telverio.androidsdk.ui.player.animation.StoryPlayerFromParentAnimationHandler
import com.telverio.androidsdk.ui.player.item.StoryPlayerItemListener
import com.telverio.androidsdk.ui.player.viewpager.CustomViewPager
import com.telverio.androidsdk.ui.player.viewpager.StoryPagerAdapter
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The story player: a view laid over the screen, hidden until it opens. Opened by a widget with
 * [loadStories] or on its own with [startPlayer], it shows one page per story and plays the shown
 * one; the end of a story goes on to the next one, and the end of the last one closes it.
 */
class StoryPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StoryPlayerItemListener {

    /**
     * Receives the standalone player's fetch results, its loaded and dismissed states and the links
     * clicked in a story
     */
    var joinStoriesListener: JoinStoriesListener? = null

    /**
     * With the share button the story pages are fetched without "#embedMode=2"
     */
    var playerShowShareButton: Boolean = true

    var playerClosingButton: Boolean = true

    @ColorInt
    var playerBackgroundColor: Int = Color.BLACK
        set(value) {
            field = value
            // Applied at once; init applies the default the same way.
            setBackgroundColor(value)
        }

    /**
     * Margin in pixels on both sides of each story page
     */
    var playerHorizontalMargin: Int = 0

    var playerCornerRadius: Float = 0f

    var playerVerticalAnchor: PlayerVerticalAnchor = PlayerVerticalAnchor.BOTTOM

    /**
     * Where the standalone player opens from
     */
    var animationOrigin: PlayerStandaloneAnimationOrigin = PlayerStandaloneAnimationOrigin.BOTTOM

    var playerProgressBarDefaultColor: String? = null

    var playerProgressBarFillColor: String? = null

    var playerProgressBarThickness: Int? = null

    var playerProgressBarRadius: Int? = null

    /**
     * The shared view model holds the mute state, so it carries across openings and pages.
     */
    private val viewModel = JoinStoryViewModel.getInstance(context)
    /**
     * Main dispatcher so fetch results touch the views on the UI thread; SupervisorJob so one
     * failed launch leaves later ones running.
     */
    private val mainLocalScope =
        CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("StoryPlayer"))

    private var onPlayerStarted: () -> Unit = {}
    private var onPlayerDismissed: (OnDismissState) -> Unit = {}
    private var onStorySelected: (StoryValue, Int) -> Unit = { _, _ -> }
    private var animationHandler: StoryPlayerAnimationHandler? = null

    private var stories: List<StoryValue> = emptyList()
    private var pager: CustomViewPager? = null
    private var pagerAdapter: StoryPagerAdapter? = null
    /**
     * Set on opening and cleared first thing in close, so a second close while closing does
     * nothing.
     */
    private var opened = false

    init {
        // Hidden until an opening makes it visible.
        visibility = View.GONE
        setBackgroundColor(playerBackgroundColor)
    }

    /**
     * [callback] runs once the first story of an opening is loaded.
     */
    fun setOnPlayerStarted(callback: () -> Unit) {
        onPlayerStarted = callback
    }

    /**
     * [callback] runs once the player is closed, with how it was closed.
     */
    fun setOnPlayerDismissed(callback: (OnDismissState) -> Unit) {
        onPlayerDismissed = callback
    }

    /**
     * [callback] runs each time a story is shown, with its position in the list.
     */
    fun setOnStorySelected(callback: (StoryValue, Int) -> Unit) {
        onStorySelected = callback
    }

    internal fun setStoryPlayerAnimationHandler(handler: StoryPlayerAnimationHandler) {
        animationHandler = handler
    }

    /**
     * Opens the player on [stories], showing the one at [index].
     */
    fun loadStories(stories: List<StoryValue>, index: Int) {
        this.stories = stories
        opened = true
        // A swipe down may have left the player offset.
        translationY = 0f
        // Drops the previous opening's pager and pages.
        removeAllViews()

        val adapter = StoryPagerAdapter(context, stories, index).apply {
            playerVerticalAnchor = this@StoryPlayer.playerVerticalAnchor
            horizontalMargins = playerHorizontalMargin
            playerClosingButton = this@StoryPlayer.playerClosingButton
            muteStory = viewModel.muteStory
            playerCornerRadius = this@StoryPlayer.playerCornerRadius
            // A page's close button closes the player as a user dismissal.
            onDismissCallback = { dismiss() }
        }
        val pager = CustomViewPager(context).apply {
            // A ViewPager needs a view id; each opening gets a fresh one.
            id = View.generateViewId()
            setPageTransformer(true, CubeTransformer())
            this.adapter = adapter
            currentItem = index
            // While the user swipes down, the whole player follows the finger.
            onSwipeDownRunning = { this@StoryPlayer.translationY = it }
            // Past SWIPE_THRESHOLD the player closes; otherwise it snaps back.
            onSwipeDownEnded = {
                if (it > CustomViewPager.SWIPE_THRESHOLD) dismiss() else this@StoryPlayer.translationY = 0f
            }
            // Swiping past the last page closes the player.
            onScrollToNoMorePage = { dismiss() }
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = showPage(position)
            })
        }
        // The layout callback below checks this field, so a pager replaced by a later opening or
        // cleared by close never starts its page.
        this.pager = pager
        pagerAdapter = adapter
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The pager creates its pages when it is first measured, so the opened page starts once
        // it is laid out.
        pager.doOnLayout { if (this.pager === pager) showPage(pager.currentItem) }

        // With an animation handler the animation reveals the player; without one it shows at
        // once.
        animationHandler?.start(true) ?: run { visibility = View.VISIBLE }
    }

    /**
     * Fetches the stories of [alias] and opens the player on the first one.
     *
     * @param alias                   the name of the story environment
     * @param requestTimeOutInterval  the fetch timeout in seconds
     * @param customParameters        additional parameters passed along with the fetch
     */
    fun startPlayer(alias: String, requestTimeOutInterval: Long = 10, customParameters: Map<String, String> = mapOf()) {
        // Replaces whatever was set with setOnPlayerStarted and setOnPlayerDismissed, forwarding
        // both to the listener.
        setOnPlayerStarted { joinStoriesListener?.onStoryPlayerOnlyLoaded() }
        setOnPlayerDismissed { joinStoriesListener?.onStoryPlayerOnlyDismissed(it) }
        mainLocalScope.launch {
            try {
                val stories = viewModel.fetchStories(
                    joinAlias = alias,
                    timeout = requestTimeOutInterval,
                    playerShowShareButton = playerShowShareButton,
                    options = customParameters
                )
                // With no stories the player stays hidden and only the listener hears of it.
                if (stories.isEmpty()) {
                    joinStoriesListener?.onStoryFetchEmpty()
                    return@launch
                }
                joinStoriesListener?.onStoryFetchSuccess()
                // Animates from the parent, or from the player itself when it has no View parent.
                setStoryPlayerAnimationHandler(
                    StoryPlayerFromParentAnimationHandler(this@StoryPlayer, parent as? View ?: this@StoryPlayer, animationOrigin)
                )
                // A standalone opening always starts at the first story.
                loadStories(stories, 0)
            } catch (ex: HttpException) {
                joinStoriesListener?.onStoryFetchError(StoryException(ex.message ?: "", ex.code()))
            }
        }
    }

    /**
     * Closes the player as the user would.
     */
    fun dismiss() = close(OnDismissState.OnDismissManual)

    private fun close(state: OnDismissState) {
        if (!opened) return
        opened = false
        // Every page stops at once, so nothing plays during the closing animation.
        pagerAdapter?.items?.values?.forEach { it.pause() }
        val finish = {
            removeAllViews()
            pager = null
            pagerAdapter = null
            translationY = 0f
            visibility = View.GONE
            onPlayerDismissed(state)
        }
        // Without an animation handler the player closes at once.
        val handler = animationHandler ?: return finish()
        handler.start(false, object : StoryPlayerAnimationListener {
            // A cancelled opening also reports here, with forward true: only the closing counts.
            override fun onAnimationEnded(forward: Boolean) {
                if (!forward) finish()
            }

            override fun onAnimationCanceled(forward: Boolean) {
                if (!forward) finish()
            }
        })
    }

    /**
     * Runs and plays the story at [position] and pauses the other pages.
     */
    private fun showPage(position: Int) {
        // Positions outside the list are ignored; pages are looked up by story.
        val story = stories.getOrNull(position) ?: return
        val items = pagerAdapter?.items ?: return
        // Only the shown story's page keeps playing.
        items.forEach { (other, item) -> if (other != story) item.pause() }
        items[story]?.apply {
            // Settings are copied onto the page before runStory, so it starts with this player's
            // values.
            playerProgressBarDefaultColor = this@StoryPlayer.playerProgressBarDefaultColor
            playerProgressBarFillColor = this@StoryPlayer.playerProgressBarFillColor
            playerProgressBarThickness = this@StoryPlayer.playerProgressBarThickness
            playerProgressBarRadius = this@StoryPlayer.playerProgressBarRadius
            muteStory = viewModel.muteStory
            runStory(story, this@StoryPlayer)
            mute(muteStory)
            play()
        }
        // Reported even when the page for the story is not created yet.
        onStorySelected(story, position)
    }

    override fun onStoryStartReached(story: StoryValue) {
        val position = stories.indexOf(story)
        // Going back from the first story does nothing.
        if (position > 0) pager?.currentItem = position - 1
    }

    override fun onStoryEndReached(story: StoryValue) {
        val position = stories.indexOf(story)
        // The end of the last story closes the player as an automatic dismissal.
        if (position < stories.size - 1) pager?.currentItem = position + 1
        else close(OnDismissState.OnDismissAuto)
    }

    override fun onStoryLinkClick(link: String) {
        joinStoriesListener?.onStoryLinkClick(link)
    }

    override fun onStoryDebuggingMessage(message: String) {
        Log.d("TelveRio", message)
    }

    /**
     * The first story loaded since the player opened reports the player as started.
     */
    override fun onStoryItemLoaded(story: StoryValue) {
        // The adapter is new on each opening, so an empty map means no story has loaded yet in
        // this one.
        @Suppress("UNCHECKED_CAST")
        val loaded = pagerAdapter?.loadedStates as? MutableMap<StoryValue, Boolean> ?: return
        // Checked before the story is added, so onPlayerStarted runs once per opening, not per
        // load.
        if (loaded.isEmpty()) onPlayerStarted()
        loaded[story] = true
    }

    override fun onStoryMute(mute: Boolean) {
        // Kept in the view model so the next pages and openings start with the same state.
        viewModel.muteStory = mute
        pagerAdapter?.muteStory = mute
    }
}
