/*
 * Bridges a native story player into React Native. Script code calls init with a team id, then
 * startStandAlonePlayer with a positional array of settings indexed by
 * JoinStoriesStandaloneConfigIndex ordinals. That call inflates a player container, configures it
 * on the main thread, attaches it to the activity's content view and starts playback. Player
 * callbacks are sent to script code as "onPlayerListener" events, and the container is detached
 * again on dismissal. dismissPlayer searches the same content view for visible players and
 * dismisses them.
 */
package com.telverio.reactnativesdk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import androidx.core.view.isVisible
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telverio.androidsdk.JoinStories
import com.telverio.androidsdk.JoinStoriesListener
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.ui.player.OnDismissState
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.reactnativesdk.JoinStoriesStandaloneConfigIndex.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class JoinStoriesModule (private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * View work must run on the main thread, and the SupervisorJob keeps one failed launch from
     * cancelling the scope for later calls.
     */
    private val mainQueue = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("com.joinstories.reactnativewidgets.MainQueue"))

    override fun getName(): String {
        return "JoinStoriesModule"
    }

    /**
     * Every event goes out under the one name "onPlayerListener". The script side tells them apart
     * by the bundle's "listener" key, for example "onStoryDismissed" together with a "state" key.
     */
    private val playerListener = { bundle: Bundle ->
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onPlayerListener", Arguments.fromBundle(bundle))
    }

    @ReactMethod
    fun init(teamId: String) {
        JoinStories.init(reactApplicationContext, teamId)
    }

    @ReactMethod
    fun dismissPlayer() {
        // With no current activity, rootView is null and the launched block does nothing.
        val activity = currentActivity
        val rootView = activity?.findViewById<ViewGroup>(android.R.id.content)
        mainQueue.launch {
            // allViews walks every descendant at any depth, so nested players are found as well as
            // direct children.
            rootView?.allViews?.forEach {
                if (it is StoryPlayer && it.isVisible) {
                    it.dismiss()
                }
            }
        }
    }

    @ReactMethod
    fun startStandAlonePlayer(props: ReadableArray) {

        // These two values and the parameters map are read on the calling thread, before the
        // main-thread block runs.
        val animationOrigin = props.getString(playerStandaloneAnimationOrigin.ordinal).getAnimationOrigin()
        val verticalAnchor = props.getString(playerVerticalAnchor.ordinal).getVerticalAnchor()
        // Every value in the custom parameters map must be a String: toMap throws on any other
        // value type.
        val parameters = props.getMap(customParameters.ordinal).toMap()

        val inflater = reactApplicationContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val activity = currentActivity
        val rootView = activity?.findViewById<ViewGroup>(android.R.id.content)
        // Passing false uses rootView only for layout params. The view is attached later, after
        // the player is configured.
        val view = inflater.inflate(
            R.layout.view_player_container,
            rootView,
            false
        )
        val player = view.findViewById<StoryPlayer>(R.id.player)

        mainQueue.launch {

            player.playerBackgroundColor = props.getString(playerBackgroundColor.ordinal).convertColor()
            // Only "true", in any letter case, gives true; any other string gives false.
            player.playerShowShareButton = props.getString(playerShowShareButton.ordinal).toBoolean()
            player.playerClosingButton = props.getString(playerClosingButton.ordinal).toBoolean()
            player.playerHorizontalMargin = props.getString(playerHorizontalMargins.ordinal).toInt()
            // The given radius is multiplied by three, so "4" becomes 12.0f.
            player.playerCornerRadius = props.getString(playerCornerRadius.ordinal).toFloat() * 3
            player.playerProgressBarDefaultColor = props.getString(playerProgressBarDefaultColor.ordinal)
            player.playerProgressBarFillColor = props.getString(playerProgressBarFillColor.ordinal)
            player.playerProgressBarThickness = props.getString(playerProgressBarThickness.ordinal).toInt()
            player.playerProgressBarRadius = props.getString(playerProgressBarRadius.ordinal).toInt()
            player.animationOrigin = animationOrigin
            player.playerVerticalAnchor = verticalAnchor
            player.joinStoriesListener = object : JoinStoriesListener {
                override fun onStoryFetchEmpty() {
                    super.onStoryFetchEmpty()
                    playerListener(bundleOf("listener" to "onStoryFetchEmpty"))
                }

                override fun onStoryFetchError(e: StoryException) {
                    super.onStoryFetchError(e)
                    playerListener(bundleOf("listener" to "onStoryFetchError"))
                }

                override fun onStoryPlayerOnlyLoaded() {
                    super.onStoryPlayerOnlyLoaded()
                    playerListener(bundleOf("listener" to "onStoryLoaded"))
                }

                // Each start call adds its own container, and this removes it again, so repeated
                // starts leave no dismissed containers behind.
                override fun onStoryPlayerOnlyDismissed(state: OnDismissState) {
                    super.onStoryPlayerOnlyDismissed(state)
                    rootView?.removeView(view)
                    // Any state other than OnDismissAuto is reported as "manual".
                    val dismissState = if (state == OnDismissState.OnDismissAuto) "auto" else "manual"
                    playerListener(bundleOf("listener" to "onStoryDismissed", "state" to dismissState))
                }

                override fun onStoryFetchSuccess() {
                    super.onStoryFetchSuccess()
                    playerListener(bundleOf("listener" to "onStoryFetchSuccess"))
                }

                override fun onStoryLinkClick(link: String) {
                    super.onStoryLinkClick(link)
                    playerListener(bundleOf("listener" to "onStoryLinkClick", "link" to link))
                }
            }
            rootView?.addView(view)
            player.startPlayer(
                alias = props.getString(JoinStoriesStandaloneConfigIndex.alias.ordinal),
                requestTimeOutInterval = (props.getString(JoinStoriesStandaloneConfigIndex.requestTimeoutInterval.ordinal)).toLong(),
                customParameters = parameters
            )

        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // No-op: events are emitted without per-listener setup
    }

    @ReactMethod
    fun removeListeners(count: Integer) {
        // No-op: there is nothing to release per listener
    }
}
