package com.telverio.androidsdk

import android.os.Looper
import com.telverio.androidsdk.data.network.analytics.analyticsApiBaseUrl
import com.telverio.androidsdk.data.network.stories.storiesApiBaseUrl
import com.telverio.stubs.StoriesApiStub
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val TEAM = "demo-team"

/**
 * The stories and analytics replacement, started once per Robolectric sandbox, with the SDK's base
 * URLs pointed at it before the first call.
 */
val stub: StoriesApiStub by lazy {
    StoriesApiStub().also {
        storiesApiBaseUrl = it.storiesBaseUrl
        analyticsApiBaseUrl = it.analyticsBaseUrl
    }
}

/**
 * Runs the main looper, its clock included, until [condition] holds: fetches resume there once
 * their HTTP call is done on another thread.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}
