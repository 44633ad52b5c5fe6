/*
 * Tests the view model's fetch, event sending and stored flags against the stub server. fetch
 * blocks on the suspend fetchStories, always passing 10 as the third argument. lastQuery turns the
 * last story request's query string into a map. The checks cover the parsed stories, the request
 * path with the team, the query per widget type and options, HTTP and parse failures, the
 * analytics value sent, and the persisted viewed and mute flags.
 */
package com.telverio.androidsdk

import android.app.Activity
import android.util.DisplayMetrics
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.data.repository.local.JoinLocalRepository
import com.telverio.androidsdk.ui.JoinStoryViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private lateinit var activity: Activity
    private lateinit var viewModel: JoinStoryViewModel

    @Before
    fun setUp() {
        activity = startApp()
        // Obtained after startApp, which has already called init with TEAM.
        viewModel = JoinStoryViewModel.getInstance(activity)
    }

    private fun fetch(alias: String, type: WidgetType, share: Boolean, options: Map<String, String>) = runBlocking {
        viewModel.fetchStories(alias, type, 10, share, options)
    }

    private fun lastQuery(): Map<String, String> =
        stub.storyRequests.last().query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }

    @Test
    fun initThenFetchReturnsTheStoriesForTheStoredTeam() {
        val stories = fetch("home", WidgetType.ThumbType, false, mapOf("country" to "fr"))

        assertEquals(listOf("Morning run", "City market", "Night trains"), stories.map { it.containersLabel })
        assertEquals("https://stories.example/morning-run?referrer=sdk-android&lpd=2026-11-02T08:00:00Z#embedMode=2", stories[0].url)
        assertEquals("https://stories.example/morning-run/cover.jpg", stories[0].thumbnail)
        assertEquals("/v2/teams/$TEAM/containers/home", stub.storyRequests.last().path)
        // The thumb type asks for 150 by 150 covers. Custom options get a wcp_ prefix, and with no
        // language option the device language is added.
        assertEquals(
            mapOf("coverWidth" to "150", "coverHeight" to "150", "payloadType" to "sdk",
                "wcp_country" to "fr", "wcp_language" to Locale.getDefault().language),
            lastQuery()
        )
    }

    @Test
    fun cardFetchWithShareButtonKeepsTheGivenLanguageAndNoEmbedMode() {
        val stories = fetch("sport", WidgetType.CardType, true, mapOf("language" to "de"))

        // With the share flag set, the URL carries no embedMode fragment.
        assertEquals("https://stories.example/cup-final?referrer=sdk-android&lpd=2026-10-20T18:00:00Z", stories[0].url)
        // The card type asks for 375 by 667 covers, and a given language replaces the device one.
        assertEquals(
            mapOf("coverWidth" to "375", "coverHeight" to "667", "payloadType" to "sdk", "wcp_language" to "de"),
            lastQuery()
        )
    }

    @Test
    fun unknownAliasRaisesHttpErrorAndMalformedPayloadGivesNoStories() {
        val error = runCatching { fetch("nowhere", WidgetType.ThumbType, true, mapOf()) }.exceptionOrNull()
        // An unknown alias surfaces the 404 as an HttpException, while a malformed payload gives
        // an empty list instead of an error.
        assertEquals(404, (error as HttpException).code())

        assertEquals(emptyList<Any>(), fetch("broken", WidgetType.ThumbType, true, mapOf()))
    }

    @Test
    fun eventReachesTheServerAndTheCallbackWithTheSameValue() {
        var handed: AnalyticsWidgetValue? = null
        viewModel.sendEvent("storiesFetched", "home", "https://stories.example/a") { handed = it }
        waitUntil { handed != null && stub.events.isNotEmpty() }

        // Resolution is compared as height x width, in pixels.
        val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }
        val sent = handed!!
        assertEquals(TEAM, sent.eventOwner)
        assertEquals("storiesFetched", sent.eventType)
        assertEquals("home", sent.cpWidgetAlias)
        assertEquals(Locale.getDefault().toString(), sent.cpBrowserLanguage)
        assertEquals("2.4.0", sent.cpWidgetVersion)
        assertEquals("${metrics.heightPixels}x${metrics.widthPixels}", sent.cpScreenResolution)
        // The server received the same value the callback got, compared as the parsed JSON of its
        // Gson form.
        assertEquals(JsonParser.parseString(Gson().toJson(sent)), stub.events.single())
    }

    @Test
    fun viewedAndMuteFlagsPersist() {
        // The second story of the sport alias.
        val story = fetch("sport", WidgetType.ThumbType, true, mapOf())[1]
        viewModel.saveStoryViewed(story)
        viewModel.muteStory = true

        assertTrue(viewModel.isStoryViewed(story))
        // A republished story counts as unseen again.
        assertFalse(viewModel.isStoryViewed(story.copy(lastPublishDate = "2026-12-01T00:00:00Z")))
        // Setting mute on the view model also reaches the local repository.
        assertTrue(JoinLocalRepository.getInstance(activity).muteStory)
        viewModel.muteStory = false
        assertFalse(viewModel.muteStory)
    }
}
