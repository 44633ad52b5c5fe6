package com.telverio.androidsdk

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.squareup.picasso.PicassoProvider
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.data.network.analytics.analyticsApiBaseUrl
import com.telverio.androidsdk.data.network.stories.storiesApiBaseUrl
import com.telverio.androidsdk.ui.player.OnDismissState
import com.telverio.stubs.StoriesApiStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passed to init. The stories path and eventOwner must both carry it.
 */
const val TEAM = "demo-team"

/**
 * The stories and analytics replacement, started once per Robolectric sandbox, with the SDK's base
 * URLs pointed at it before the first call.
 */
val stub: StoriesApiStub by lazy {
    // Touching stub is what sets these URLs, so it must happen before the SDK's first call.
    StoriesApiStub().also {
        storiesApiBaseUrl = it.storiesBaseUrl
        analyticsApiBaseUrl = it.analyticsBaseUrl
    }
}

/**
 * An app's part: an activity, Picasso's provider that the app's manifest would create, and init.
 */
fun startApp(): Activity {
    // Reading stub here, before init, points the SDK at it before any request.
    stub.events.clear()
    // Picasso needs its provider, which Robolectric does not create from a manifest.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    JoinStories.init(activity, TEAM)
    return activity
}

/**
 * Runs the main looper, its clock included, until [condition] holds: fetches resume there once
 * their HTTP call is done on another thread.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Wall-clock time, since the HTTP calls run on real threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Advances the looper's clock by 20 ms, so delayed posts run as well. The sleep gives the
        // other threads time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

/**
 * Records the listener's and the analytics callback's calls, one line each.
 */
class Recorder : JoinStoriesListener, JoinStoriesAnalyticsCallback {
    /**
     * Copy-on-write, so the test can read while callbacks append without a
     * ConcurrentModificationException.
     */
    val calls: MutableList<String> = CopyOnWriteArrayList()
    val events: MutableList<AnalyticsWidgetValue> = CopyOnWriteArrayList()

    override fun onStoryPlayerOnlyLoaded() { calls += "loaded" }
    override fun onStoryFetchError(e: StoryException) { calls += "error ${e.errorCode}" }
    override fun onStoryFetchSuccess() { calls += "success" }
    override fun onStoryFetchEmpty() { calls += "empty" }
    override fun onStoryLinkClick(link: String) { calls += "link $link" }
    override fun onStoryPlayerOnlyDismissed(state: OnDismissState) { calls += "dismissed ${state.javaClass.simpleName}" }
    /**
     * Kept here, though the tests count the events the stub received.
     */
    override fun onAnalyticsCallback(event: JoinStoriesEventType, data: AnalyticsWidgetValue) { events += data }
}
