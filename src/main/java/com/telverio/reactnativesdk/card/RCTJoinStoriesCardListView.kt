/*
 * Hosts a story card list inside a React Native view and attaches a separately inflated story
 * player to the activity's content root. Construction wires listener and analytics callbacks that
 * forward events to JavaScript through the device event emitter, and starts a per-frame
 * Choreographer loop that lays out the card list by hand. Attaching adds the player container and
 * restarts that loop, and detaching dismisses the player, removes the container and stops it.
 * Property setters push styling to the card list or the player, and startCardView then links the
 * player to the list and starts the fetch.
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
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telverio.androidsdk.JoinStoriesAnalyticsCallback
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.ui.card.ListStoryCardView
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.reactnativesdk.createTypefaceFromAsset
import com.telverio.reactnativesdk.R

@SuppressLint("ViewConstructor")
class RCTJoinStoriesCardListView(context: Context) : FrameLayout(context) {

    /**
     * Built with the React host activity when there is one, otherwise with the plain context.
     */
    private val storyListCardView = ListStoryCardView((context as? ReactContext)?.currentActivity ?: context)
    /**
     * These four lateinit fields are assigned only in init, and only when a current activity
     * exists. Without one, the player setters, onAttachedToWindow and startCardView throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var playerContainer: View
    private lateinit var storyPlayer: StoryPlayer
    private lateinit var frameCallback: Choreographer.FrameCallback

    /**
     * Sends the bundle to JavaScript as an "onPlayerListener" event. Nothing is sent when the
     * context is not a ReactContext. The trailing Unit makes the lambda's type (Bundle) -> Unit.
     */
    private val playerListener = { listenerData: Bundle ->
        (context as? ReactContext)?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("onPlayerListener", Arguments.fromBundle(listenerData))
        Unit
    }

    /**
     * Works the same way as playerListener, but emits "onAnalyticsCallback".
     */
    private val analyticsCallback = { data: Bundle ->
        (context as? ReactContext)?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("onAnalyticsCallback", Arguments.fromBundle(data))
        Unit
    }

    /**
     * Padding goes through getDp, so 16 becomes 32px at density 2.0. clipToPadding true clips
     * cards at the padded edge. The padding setter writes the same padding with clipping off, so
     * whichever of the two was set last decides the clip flag.
     */
    var margin: Int = 0
        set(value) {
            field = value
            storyListCardView.setPadding(getDp(value), 0, getDp(value), 0)
            storyListCardView.clipToPadding = true
        }

    var padding: Int = 0
        set(value) {
            field = value
            storyListCardView.setPadding(getDp(value), 0, getDp(value), 0)
            storyListCardView.clipToPadding = false
        }

    /**
     * Scaled by 3 before it reaches the player, so 4 becomes 12f.
     */
    var playerCornerRadius = 0
        set(value) {
            field = value
            storyPlayer.playerCornerRadius = (value * 3).toFloat()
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

    /**
     * Read only when startCardView runs, so changing it afterwards does not affect a fetch already
     * started.
     */
    var requestTimeoutInterval = 15L


    var fontName: String = ""
        set(value) {
            field = value
            // Each setter runs only on assignment. The defaults declared here are never pushed to
            // the card list or player until the property is set.
            storyListCardView.typeface = context.createTypefaceFromAsset(value)
        }

    var labelColor: Int = Color.BLACK
        set(value) {
            field = value
            storyListCardView.labelColor = value
        }

    /**
     * Passed through unchanged, so the default -1 would arrive as -1f.
     */
    var labelSize: Int = -1
        set(value) {
            field = value
            storyListCardView.labelSize = value.toFloat()
        }

    var withLabel: Boolean = true
        set(value) {
            field = value
            storyListCardView.withLabel = value
        }

    var cardRadius: Int = 8
        set(value) {
            field = value
            storyListCardView.cardRadius = value
        }

    var cardElevation: Int = 8
        set(value) {
            field = value
            storyListCardView.cardElevation = value
        }

    var hasPlayButton: Boolean = true
        set(value) {
            field = value
            storyListCardView.hasPlayButton = value
        }

    var hasOverlay: Boolean = true
        set(value) {
            field = value
            storyListCardView.hasOverlay = value
        }

    var cardWidth: Int = -1
        set(value) {
            field = value
            storyListCardView.cardWidth = value
        }

    var spacing: Int = 8
        set(value) {
            field = value
            storyListCardView.spacing = value
        }

    // Player params
    var playerBackgroundColor: Int = Color.BLACK
        set(value) {
            field = value
            storyPlayer.playerBackgroundColor = value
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

    /**
     * Handed to the card list only at startCardView time.
     */
    var customParameters: Map<String, String> = mutableMapOf()

    init {

        // The card list fills this view, and updateLayout sizes it to this view's measured size.
        addView(storyListCardView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))


        val reactContext = context as? ReactContext
        reactContext?.currentActivity?.let { activity ->
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The activity's content root, which is where the player container lives while this
            // view is attached.
            rootView = activity.findViewById(android.R.id.content)

            // Inflated without attaching, so it picks up rootView's layout params but is added
            // only in onAttachedToWindow.
            playerContainer = layoutInflater.inflate(R.layout.view_player_container, rootView, false)
            storyPlayer = playerContainer.findViewById(R.id.player)
            // The player starts hidden.
            storyPlayer.visibility = View.GONE

            // Each event is forwarded with a "listener" key that names it. Every override calls
            // super first.
            storyListCardView.joinStoriesListener = object : JoinStoriesListener {
                override fun onStoryFetchError(e: StoryException) {
                    super.onStoryFetchError(e)
                    playerListener.invoke(bundleOf("listener" to "onStoryFetchError"))
                    Log.e("TelveRio", "message: ${e.message}, errorCode: ${e.errorCode}")
                }

                override fun onStoryFetchEmpty() {
                    super.onStoryFetchEmpty()
                    playerListener.invoke(bundleOf("listener" to "onStoryFetchEmpty"))
                }

                override fun onStoryFetchSuccess() {
                    super.onStoryFetchSuccess()
                    // Scrolls back to the first card 500 ms after a successful fetch.
                    storyListCardView.postDelayed({ storyListCardView.smoothScrollToPosition(0) }, 500)
                    playerListener.invoke(bundleOf("listener" to "onStoryFetchSuccess"))
                }

                override fun onStoryLinkClick(link: String) {
                    super.onStoryLinkClick(link)
                    // The clicked link goes to JavaScript with the event.
                    playerListener.invoke(bundleOf("listener" to "onStoryLinkClick", "link" to link))
                }

            }

            storyListCardView.analyticsCallback = object : JoinStoriesAnalyticsCallback {
                override fun onAnalyticsCallback(eventType: JoinStoriesEventType, data: AnalyticsWidgetValue) {
                    data.also {
                        // Nullable string fields are replaced by "" so JavaScript always gets a
                        // string. Only the first workspace is sent, and an empty or null list
                        // gives "".
                        analyticsCallback.invoke(
                            bundleOf(
                                "cpBaseUrl" to (it.cpBaseUrl ?: ""),
                                "cpBrowserLanguage" to it.cpBrowserLanguage,
                                "cpGoToUrl" to (it.cpGoToUrl ?: ""),
                                "cpScreenColor" to it.cpScreenColor,
                                "cpScreenResolution" to it.cpScreenResolution,
                                "cpTitle" to (it.cpTitle ?: ""),
                                "cpUserAgent" to it.cpUserAgent,
                                "cpWidgetAlias" to it.cpWidgetAlias,
                                "cpWidgetType" to it.cpWidgetType,
                                "cpWidgetVersion" to it.cpWidgetVersion,
                                "eventCategory" to (it.eventCategory ?: ""),
                                "eventOwner" to it.eventOwner,
                                "eventUrl" to (it.eventUrl ?: ""),
                                "eventType" to it.eventType,
                                "eventWidgetWorkspaces" to (it.eventWidgetWorkspaces?.firstOrNull() ?: ""),

                                )
                        )
                    }
                }
            }
            // Choreographer callback to ensure layout is updated
            frameCallback = object : Choreographer.FrameCallback {
                // Re-posts itself every frame until the view is detached, so it keeps forcing layout
                // while this view is attached. React Native drives layout from JS and does not lay out
                // native children that resize themselves, so the card list is measured and laid
                // out here by hand.
                override fun doFrame(frameTimeNanos: Long) {
                    // This runs on every frame after the first post.
                    updateLayout()

                    // Ensure that the view tree observer is notified
                    viewTreeObserver.dispatchOnGlobalLayout()

                    // Schedule the next frame callback
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }

            // Start the frame callback
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }


    }


    /**
     * Converts dp to pixels using the system display density, not this view's context. Adding 0.5
     * before truncating rounds to nearest, so 10 dp at 2.625 gives 26.25 + 0.5 = 26.75, which
     * becomes 26.
     */
    private fun getDp(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    override fun onAttachedToWindow() {
        // A view that already has a parent cannot be added again. Removing the container on detach
        // is what lets a later re-attach succeed.
        rootView.addView(playerContainer)
        // The per-frame layout runs while attached; a callback still pending is replaced, not
        // doubled.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // The player is dismissed before its container leaves the content root.
        storyPlayer.dismiss()
        rootView.removeView(playerContainer)
        // Without this removal, the self-reposting frame callback would keep running after detach.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    private fun updateLayout() {
        // Forces the card list to exactly this view's measured size. Before this view has been
        // measured, both sizes are 0.
        storyListCardView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
        storyListCardView.layout(
            0, 0,
            storyListCardView.measuredWidth, storyListCardView.measuredHeight
        )

// Ensure that the child views are laid out again (if necessary)
        val firstChild = storyListCardView.getChildAt(0) as? ViewGroup
        firstChild?.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                child.requestLayout() // Use requestLayout() to mark it for layout
            }
        }
    }


    /**
     * Must run after init found an activity. The player is linked before the fetch starts, and the
     * current timeout and custom parameters are read at this moment.
     */
    fun startCardView(alias: String) {
        storyListCardView.setStoryPlayer(storyPlayer)
        storyListCardView.startCardView(alias, requestTimeoutInterval, customParameters)
    }

}
