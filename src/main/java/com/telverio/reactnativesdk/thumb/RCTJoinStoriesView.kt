/*
 * Wraps the SDK's thumb widget for React Native. Props arrive through the setters, which store
 * each value and pass it straight on to the scaffold or the player. Construction adds the
 * scaffold, inflates the player container, routes fetch outcomes and analytics to JavaScript as
 * device events, and starts a layout pass that runs on every frame. Attaching adds the player
 * container to the activity's content view and restarts that pass; detaching dismisses the player,
 * removes the container and stops the pass. startThumbView reads the timeout and custom parameters
 * at call time, so those props must be set before it.
 */
package com.telverio.reactnativesdk.thumb

import android.annotation.SuppressLint
import android.content.Context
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
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telverio.androidsdk.JoinStoriesAnalyticsCallback
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.extensions.getDp
import com.telverio.androidsdk.ui.StoryScaffoldView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.reactnativesdk.R
import com.telverio.reactnativesdk.createTypefaceFromAsset

/**
 * The thumb widget's React Native view: a [StoryScaffoldView], and a player inflated from
 * view_player_container into the current activity's content view, as in its card siblings.
 */
@SuppressLint("ViewConstructor")
class RCTJoinStoriesView(context: Context) : FrameLayout(context) {

    /**
     * The scaffold gets the current Activity when there is one; with no ReactContext, or no
     * Activity, it falls back to the plain context.
     */
    private val storyScaffoldView = StoryScaffoldView((context as? ReactContext)?.currentActivity ?: context)
    /**
     * The activity's content view, which hosts the player container; it is set only in init when
     * an Activity exists, and both attach and detach use it.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var playerContainer: View
    /**
     * Every player setter below writes to this, so player props rely on init having found an
     * Activity.
     */
    private lateinit var storyPlayer: StoryPlayer
    /**
     * Once posted, this callback posts itself again on every frame, so it keeps running until
     * onDetachedFromWindow removes it.
     */
    private lateinit var frameCallback: Choreographer.FrameCallback

    /**
     * Sends the bundle to JavaScript as an onPlayerListener device event; without a ReactContext
     * nothing is sent. The trailing Unit gives the lambda a plain Unit result instead of the
     * nullable one from the safe call.
     */
    private val playerListener = { data: Bundle ->
        (context as? ReactContext)?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("onPlayerListener", Arguments.fromBundle(data))
        Unit
    }

    /**
     * Same route as playerListener, under the onAnalyticsCallback event name.
     */
    private val analyticsCallback = { data: Bundle ->
        (context as? ReactContext)?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("onAnalyticsCallback", Arguments.fromBundle(data))
        Unit
    }

    /**
     * Margin and padding write the same horizontal padding and differ only in clipToPadding.
     */
    var margin: Int = 0
        set(value) {
            field = value
            // getDp turns the prop into pixels; only the left and right padding are set, and top
            // and bottom become 0.
            storyScaffoldView.setPadding(getDp(value), 0, getDp(value), 0)
            storyScaffoldView.clipToPadding = true
        }

    var padding: Int = 0
        set(value) {
            field = value
            storyScaffoldView.setPadding(getDp(value), 0, getDp(value), 0)
            // With clipToPadding off, children may draw into the padding area, which is all that
            // sets padding apart from margin.
            storyScaffoldView.clipToPadding = false
        }

    /**
     * Height in dp of the row of thumbs; the thumbs are sized from it. Until it is set, the row
     * takes this view's height.
     */
    var containerDimension: Int = -1

    /**
     * Read only inside startThumbView, so a change after that call does not reach a fetch already
     * started.
     */
    var requestTimeoutInterval = 15L

    var customParameters: Map<String, String> = mapOf()

    var fontName: String = ""
        set(value) {
            field = value
            // Each set builds a typeface from the app's assets through createTypefaceFromAsset and
            // applies it to the scaffold at once.
            storyScaffoldView.typeface = context.createTypefaceFromAsset(value)
        }

    /**
     * A property initializer does not run its setter, so these defaults stay on this class; the
     * scaffold keeps its own values until React sets each prop.
     */
    var labelColor: Int = Color.BLACK
        set(value) {
            field = value
            storyScaffoldView.labelColor = value
        }

    var thumbViewSpacing: Int = 32
        set(value) {
            field = value
            storyScaffoldView.thumbViewSpacing = value
        }

    var withLabel: Boolean = true
        set(value) {
            field = value
            storyScaffoldView.withLabel = value
        }

    var loaderInnerViewWidth: Int = 8
        set(value) {
            field = value
            storyScaffoldView.loaderInnerViewWidth = value
        }

    var loaderInnerViewColor: IntArray = intArrayOf(Color.TRANSPARENT)
        set(value) {
            field = value
            storyScaffoldView.loaderInnerViewColor = value
        }

    var loaderColors: IntArray = intArrayOf(Color.RED, Color.BLUE)
        set(value) {
            field = value
            storyScaffoldView.loaderColors = value
        }

    var loaderWidth: Int = 8
        set(value) {
            field = value
            storyScaffoldView.loaderWidth = value
        }

    var storyViewedIndicatorAlpha: Int = 250
        set(value) {
            field = value
            storyScaffoldView.storyViewedIndicatorAlpha = value
        }

    var storyViewedIndicatorColor: Int = Color.GRAY
        set(value) {
            field = value
            storyScaffoldView.storyViewedIndicatorColor = value
        }

    var thumbViewOverlayColor: Int = Color.parseColor("#BB4C4C4C")
        set(value) {
            field = value
            storyScaffoldView.thumbViewOverlayColor = value
        }

    // Player params
    var playerBackgroundColor: Int = Color.BLACK
        set(value) {
            // Like the scaffold props, each player prop writes straight into storyPlayer, which
            // exists only after init found an Activity.
            field = value
            storyPlayer.playerBackgroundColor = value
        }

    var playerVerticalAnchor: PlayerVerticalAnchor = PlayerVerticalAnchor.BOTTOM
        set(value) {
            field = value
            storyPlayer.playerVerticalAnchor = value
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

    var playerHorizontalMargins: Int = 0
        set(value) {
            field = value
            storyPlayer.playerHorizontalMargin = value
        }

    var playerCornerRadius: Int = 0
        set(value) {
            field = value
            // Tripled like the card views' player radius, e.g. 4 becomes 12f.
            storyPlayer.playerCornerRadius = value * 3f
        }

    var playerProgressBarDefaultColor: String? = null
        set(value) {
            field = value
            // Null is passed on to the player unchanged, here and in the three progress bar props
            // below.
            storyPlayer.playerProgressBarDefaultColor = value
        }

    var playerProgressBarFillColor: String? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarFillColor = value
        }

    var playerProgressBarThickness: Int? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarThickness = value
        }

    var playerProgressBarRadius: Int? = null
        set(value) {
            field = value
            storyPlayer.playerProgressBarRadius = value
        }

    /**
     * As in the card siblings, the player is set up only with a ReactContext that has a current
     * Activity.
     */
    init {
        // The scaffold fills this frame, but its real size comes from updateLayout rather than
        // from React's layout.
        addView(storyScaffoldView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        (context as? ReactContext)?.currentActivity?.let { activity ->
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rootView = activity.findViewById(android.R.id.content)
            // The container is inflated against the content view with attachToRoot false: it gets
            // that parent's layout params but is added only in onAttachedToWindow.
            playerContainer = layoutInflater.inflate(R.layout.view_player_container, rootView, false)
            storyPlayer = playerContainer.findViewById(R.id.player)
            storyPlayer.visibility = View.GONE

            // Each fetch outcome becomes a bundle whose listener key names the callback; a link
            // click also carries the link.
            storyScaffoldView.joinStoriesListener = object : JoinStoriesListener {
                override fun onStoryFetchError(e: StoryException) {
                    playerListener(bundleOf("listener" to "onStoryFetchError"))
                    // The log also records the message and error code, which the JavaScript event
                    // does not carry.
                    Log.e("TelveRio", "message: ${e.message}, errorCode: ${e.errorCode}")
                }

                override fun onStoryFetchEmpty() {
                    playerListener(bundleOf("listener" to "onStoryFetchEmpty"))
                }

                override fun onStoryFetchSuccess() {
                    playerListener(bundleOf("listener" to "onStoryFetchSuccess"))
                }

                override fun onStoryLinkClick(link: String) {
                    playerListener(bundleOf("listener" to "onStoryLinkClick", "link" to link))
                }
            }

            storyScaffoldView.analyticsCallback = object : JoinStoriesAnalyticsCallback {
                override fun onAnalyticsCallback(event: JoinStoriesEventType, data: AnalyticsWidgetValue) {
                    // Nullable strings are sent as empty strings. Only the first workspace goes
                    // over, or an empty string when there is none, and the event argument itself
                    // is not forwarded.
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
                            "eventWidgetWorkspaces" to (data.eventWidgetWorkspaces?.firstOrNull() ?: "")
                        )
                    )
                }
            }

            // React Native lays out only what it knows of, so the widget is measured and laid out
            // here on every frame while attached, as in the card siblings.
            frameCallback = object : Choreographer.FrameCallback {
                override fun doFrame(frameTimeNanos: Long) {
                    updateLayout()
                    // Fires the view tree's global layout listeners after the manual layout pass.
                    viewTreeObserver.dispatchOnGlobalLayout()
                    // Posting again from inside doFrame keeps the loop going, one frame at a time.
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }
            // The loop starts during construction, before the view is attached.
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    override fun onAttachedToWindow() {
        // The container joins the content view only while this view is attached, and is removed
        // again on detach.
        rootView.addView(playerContainer)
        // The per-frame layout runs while attached; a callback still pending is replaced, not
        // doubled.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // The player is dismissed before its container leaves the content view.
        storyPlayer.dismiss()
        rootView.removeView(playerContainer)
        // The loop continues only by posting itself again, so removing the callback here stops it.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    private fun updateLayout() {
        // For example, containerDimension 100 gives getDp(100) pixels of height; the default -1
        // falls back to this view's measured height.
        val height = if (containerDimension >= 0) getDp(containerDimension) else measuredHeight
        // Both specs are EXACTLY, so the scaffold takes this view's measured width and the chosen
        // height whatever its content.
        storyScaffoldView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        // Places the scaffold at this frame's top left, at the size just measured.
        storyScaffoldView.layout(0, 0, storyScaffoldView.measuredWidth, storyScaffoldView.measuredHeight)
        // After the scaffold's own layout, each child is asked to lay out again, so thumbs pick up
        // the new size.
        for (i in 0 until storyScaffoldView.childCount) {
            storyScaffoldView.getChildAt(i).requestLayout()
        }
    }

    /**
     * Hands the player to the widget before the fetch starts, so a tap on a thumb opens it.
     */
    fun startThumbView(alias: String) {
        storyScaffoldView.setStoryPlayer(storyPlayer)
        storyScaffoldView.startThumbView(alias, requestTimeoutInterval, customParameters)
    }
}
