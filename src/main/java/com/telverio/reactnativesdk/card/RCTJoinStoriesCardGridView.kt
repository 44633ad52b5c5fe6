/*
 * Hosts a story card grid inside a React Native Android view and shows a separate story player
 * over the whole activity. The constructor inflates the grid into this view and, only when the
 * context is a ReactContext with a current activity, inflates the player container and wires the
 * grid's listener and analytics callbacks to JS device events. Property setters push each value
 * straight into the grid or the player. While attached, a Choreographer callback re-measures and
 * lays out the grid every frame, and requestLayout posts an extra manual layout pass.
 * startCardView must be called after construction to hand the player to the grid and begin loading
 * by alias.
 */
package com.telverio.reactnativesdk.card

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.telverio.androidsdk.JoinStoriesAnalyticsCallback
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.ui.card.GridStoryCardView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.reactnativesdk.R
import com.telverio.reactnativesdk.createTypefaceFromAsset

@SuppressLint("ViewConstructor")
class RCTJoinStoriesCardGridView : FrameLayout {

    /**
     * Sends a bundle to JS as an "onPlayerListener" device event; if the context is not a
     * ReactContext, the safe calls drop the event without error.
     */
    private val playerListener: (Bundle) -> Unit = { data -> (context as? ReactContext)?.getJSModule(RCTDeviceEventEmitter::class.java)?.emit("onPlayerListener", Arguments.fromBundle(data)) }
    private val analyticsCallback: (Bundle) -> Unit = { data -> (context as? ReactContext)?.getJSModule(RCTDeviceEventEmitter::class.java)?.emit("onAnalyticsCallback", Arguments.fromBundle(data)) }

    /**
     * Read only inside startCardView, so a change takes effect only on the next start.
     */
    var requestTimeoutInterval: Long = 15

    /**
     * Kotlin initializers write the backing fields directly, so the defaults on these properties
     * are never pushed to the grid or player; only explicit assignments run the setters.
     */
    var fontName: String = ""
        set(value) {
            field = value
            storyGridCardView.typeface = context.createTypefaceFromAsset(value)
        }

    var labelColor: Int = Color.BLACK
        set(value) {
            field = value
            storyGridCardView.labelColor = value
        }

    var labelSize: Int = -1
        set(value) {
            field = value
            // The default of -1 is never converted or sent here, because the setter does not run
            // for the initializer.
            storyGridCardView.labelSize = value.toFloat()
        }

    var withLabel: Boolean = true
        set(value) {
            field = value
            storyGridCardView.withLabel = value
        }

    var cardRadius: Int = 8
        set(value) {
            field = value
            storyGridCardView.cardRadius = value
        }

    var cardElevation: Int = 8
        set(value) {
            field = value
            storyGridCardView.cardElevation = value
        }

    var hasPlayButton: Boolean = true
        set(value) {
            field = value
            storyGridCardView.hasPlayButton = value
        }

    var hasOverlay: Boolean = true
        set(value) {
            field = value
            storyGridCardView.hasOverlay = value
        }

    var cardHeight: Int = -1
        set(value) {
            field = value
            storyGridCardView.cardHeight = value
        }

    var playerBackgroundColor: Int = Color.BLACK
        set(value) {
            field = value
            storyPlayer.playerBackgroundColor = value
        }

    var playerCornerRadius: Int = 0
        set(value) {
            field = value
            // The player receives three times the given value, so 4 becomes 12f.
            storyPlayer.playerCornerRadius = value * 3f
        }

    /**
     * margin for viewcard container
     */
    var margin: Int = 0
        set(value) {
            field = value
            // Margin and padding both write the same horizontal padding, so whichever is assigned
            // last wins; here the padding area clips content, while the padding setter leaves it
            // unclipped.
            val margin = getDp(value)

            storyGridCardView.setPadding(margin, 0, margin, 0)
            storyGridCardView.clipToPadding = true
        }

    /**
     * padding for all content in viewcard
     */
    var padding: Int = 0
        set(value) {
            field = value
            val padding = getDp(value)

            storyGridCardView.setPadding(padding, 0, padding, 0)
            storyGridCardView.clipToPadding = false
        }

    var playerHorizontalMargins: Int = 0
        set(value) {
            field = value
            storyPlayer.playerHorizontalMargin = value
        }

    var playerProgressBarDefaultColor: String? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarDefaultColor = value
        }

    var playerProgressBarFillColor: String? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarFillColor = value
        }

    var playerProgressBarRadius: Int? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarRadius = value
        }

    var playerProgressBarThickness: Int? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarThickness = value
        }

    var playerShowShareButton: Boolean = true
        set(value) {
            field = value
            storyPlayer.playerShowShareButton = value
        }

    var playerClosingButton: Boolean = true
        set(value) {
            field = value
            storyPlayer.playerClosingButton = value
        }

    var playerVerticalAnchor: PlayerVerticalAnchor = PlayerVerticalAnchor.BOTTOM
        set(value) {
            field = value
            storyPlayer.playerVerticalAnchor = value
        }

    var customParameters: Map<String, String> = LinkedHashMap()

    /**
     * Converts dp to pixels using the system display density and rounds to the nearest whole
     * pixel; 8 dp at density 2.75 gives 8 × 2.75 + 0.5 = 22.5, which becomes 22.
     */
    private fun getDp(dp: Int): Int {
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density + 0.5f).toInt()
    }

    /**
     * These lateinit fields are assigned only in the constructor's ReactContext-with-activity
     * branch; otherwise any setter, attach or start reads an unassigned field and throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var playerContainer: View
    private lateinit var storyPlayer: StoryPlayer
    private lateinit var storyGridCardView: GridStoryCardView
    private lateinit var frameCallback: Choreographer.FrameCallback

    override fun onAttachedToWindow() {
        // The player container sits in the activity's content root rather than inside this view,
        // so it can cover the whole screen; it is added on attach and removed on detach.
        rootView.addView(playerContainer)
        // The per-frame layout runs while attached; a callback still pending is replaced, not
        // doubled.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Dismisses the player before its container is removed from the activity root.
        storyPlayer.dismiss()
        rootView.removeView(playerContainer)
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    // This view relies on a hack to requestLayout when some layouting happens
    // further down the line, read the comments in `requestLayout` for more info.
    private var mRequestedLayout = false

    private fun updateLayout() {

        // Measures the grid at exactly this view's measured size and places it at the origin, then
        // asks each child of the grid's first child to re-layout.
        val width = View.MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        storyGridCardView.measure(width, height)

        val right = storyGridCardView.measuredWidth
        val bottom = storyGridCardView.measuredHeight

        storyGridCardView.layout(0, 0, right, bottom)

        val firstChild = storyGridCardView.getChildAt(0)

        // If the first child is not a ViewGroup, or the grid has no children, only the grid itself
        // is measured and laid out.
        if (firstChild is ViewGroup) {
            for (i in 0 until firstChild.childCount) {
                val v = firstChild.getChildAt(i)
                v.requestLayout()
            }
        }
    }

    /**
     * Schedules a relayout to be run on the UI thread.
     */
    override fun requestLayout() {
        super.requestLayout()

        // Only one relayout is posted at a time; further requests are ignored
        // until the pending one has run.
        if (!mRequestedLayout) {
            mRequestedLayout = true
            // The posted block runs on the UI thread after the current message; clearing the flag
            // first lets a request made during this pass schedule the next one.
            post {
                mRequestedLayout = false
                // Re-applies this view's current bounds and then calls onLayout directly, so the
                // children are positioned even when no parent layout pass reaches this view.
                layout(left, top, right, bottom)
                this.onLayout(false, left, top, right, bottom)
            }
        }
    }


    constructor(context: Context) : super(context) {
        // attachToRoot is true, so the grid layout becomes a child of this view, and findViewById
        // on this can find the grid.
        LayoutInflater.from(context).inflate(R.layout.view_grid_card_contrainer, this, true)

        (context as? ReactContext)?.currentActivity?.let { activity ->
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rootView = activity.findViewById(android.R.id.content)
            // The root is passed only to supply layout params; attachToRoot is false because the
            // container is attached in onAttachedToWindow.
            playerContainer = inflater.inflate(R.layout.view_player_container, rootView, false)
            storyPlayer = playerContainer.findViewById(R.id.player)
            storyGridCardView = findViewById(R.id.grid_card)
            storyGridCardView.isNestedScrollingEnabled = false


            // The player starts hidden; the grid is handed this player in startCardView.
            storyPlayer.visibility = GONE


            storyGridCardView.joinStoriesListener = object : JoinStoriesListener {
                override fun onStoryFetchError(storyException: StoryException) {
                    super.onStoryFetchError(storyException)
                    // JS receives only the listener name; the exception message and error code go
                    // only to the log.
                    playerListener(bundleOf("listener" to "onStoryFetchError"))
                    Log.e(
                        "TelveRio",
                        "message: ${storyException.message}, errorCode: ${storyException.errorCode}"
                    )
                }

                override fun onStoryFetchEmpty() {
                    super.onStoryFetchEmpty()
                    playerListener(bundleOf("listener" to "onStoryFetchEmpty"))
                }

                override fun onStoryFetchSuccess() {
                    super.onStoryFetchSuccess()
                    // itemCount is null when the grid has no adapter yet.
                    playerListener(bundleOf("listener" to "onStoryFetchSuccess", "itemCount" to storyGridCardView.adapter?.itemCount))
                }

                override fun onStoryLinkClick(link: String) {
                    super.onStoryLinkClick(link)
                    playerListener(bundleOf("listener" to "onStoryLinkClick", "link" to link))
                }

            }


            storyGridCardView.analyticsCallback = object :
                JoinStoriesAnalyticsCallback {


                override fun onAnalyticsCallback(
                    event: JoinStoriesEventType, data: AnalyticsWidgetValue
                ) {
                    // Only the first workspace is forwarded; when the list is null or empty, the
                    // value becomes an empty string.
                    val eventWidgetWorkspaces = data.eventWidgetWorkspaces?.firstOrNull()
                    // Nullable URL, title and category fields are replaced with empty strings,
                    // while the other fields are passed through as they are.
                    analyticsCallback(
                        bundleOf(
                        "cpBaseUrl" to (data.cpBaseUrl ?: ""),
                        "cpBrowserLanguage" to data.cpBrowserLanguage,
                        "cpGoToUrl" to (data.cpGoToUrl ?: ""),
                        "cpScreenColor" to data.cpScreenColor,
                        "cpScreenResolution" to data.cpScreenResolution,
                        "cpTitle" to (data.cpTitle ?: ""),
                        "cpUserAgent" to data.cpUserAgent,
                        "cpWidgetAlias" to data.cpWidgetAlias,
                        "cpWidgetType" to data.cpWidgetType,
                        "cpWidgetVersion" to data.cpWidgetVersion,
                        "eventCategory" to (data.eventCategory ?: ""),
                        "eventOwner" to data.eventOwner,
                        "eventUrl" to (data.eventUrl ?: ""),
                        "eventType" to data.eventType,
                        "eventWidgetWorkspaces" to (eventWidgetWorkspaces ?: "")
                    )
                    )
                }

            }

            // Re-posts itself from inside doFrame, so updateLayout and a global-layout dispatch
            // run once per frame until the view is detached, and again once it is attached.
            frameCallback = object : Choreographer.FrameCallback {
                // Runs updateLayout, then dispatches a global-layout event to the tree's
                // observers, then re-posts itself for the next frame, so the loop continues until
                // onDetachedFromWindow removes it.
                override fun doFrame(frameTimeNanos: Long) {
                    updateLayout()
                    viewTreeObserver.dispatchOnGlobalLayout()
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }
            // Posting here starts the loop before attachment; onAttachedToWindow removes and
            // re-posts the same callback, so only one copy is pending at a time.
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }

    }

    fun startCardView(alias: String) {
        // The player must be set before startCardView so the grid has a player to use for the
        // loaded stories.
        storyGridCardView.setStoryPlayer(storyPlayer)
        // Passes the timeout and custom parameters as they are at the moment of the call.
        storyGridCardView.startCardView(alias, requestTimeoutInterval, customParameters)
    }

    fun configureGridLayout(spacing: Int, column: Int) {
        // Spacing and column count go to the grid unchanged, with no check on their values.
        storyGridCardView.configureGridLayout(spacing, column)
    }
}
