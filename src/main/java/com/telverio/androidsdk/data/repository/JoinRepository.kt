/*
 * Fronts the SDK's story data: story lists come from the remote repository using the team id held
 * in local storage, while viewed-story and mute flags are read and written locally. Analytics
 * events are filled with screen and device details measured once at construction, sent remotely,
 * then handed to a callback. Instances are obtained through the companion, which passes the
 * private constructor to SingletonHolder. storeTeamId has to run before fetches or events for them
 * to carry the intended team.
 */
package com.telverio.androidsdk.data.repository

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.telverio.androidsdk.data.SingletonHolder
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.data.repository.local.JoinLocalRepository
import com.telverio.androidsdk.data.repository.remote.JoinRemoteRepository
import java.util.Locale

internal class JoinRepository private constructor(context: Context) {

    private val local: JoinLocalRepository = JoinLocalRepository.getInstance(context)

    private val remote = JoinRemoteRepository()

    private val osVersion = Build.VERSION.RELEASE

    private val version = "2.4.0"

    private val windowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val displayMetrics = DisplayMetrics()
    private val format = PixelFormat()

    /**
     * Screen metrics and the RGBA_8888 bit depth are captured once here, so later size or rotation
     * changes do not show up in events.
     */
    init {
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, format)
    }

    suspend fun fetchStories(
        alias: String,
        type: WidgetType,
        timeout: Long = 10,
        options: Map<String, String>
    ): List<StoryValue> {
        val teamId = local.teamId
        // The options are handed over as a fresh mutable copy, so the caller's own map is not the
        // one passed on.
        return remote.fetchStories(teamId, alias, type, timeout, options.toMutableMap())
    }

    fun storeTeamId(teamId: String) {
        local.teamId = teamId
    }

    fun saveStoryViewed(storyId: String) {
        local.saveStoryViewed(storyId)
    }

    fun isStoryViewed(storyId: String): Boolean {
        return local.isStoryViewed(storyId)
    }

    fun saveMuteStory(mute: Boolean) {
        local.saveMuteStory(mute)
    }

    fun getMuteStory(): Boolean {
        return local.muteStory
    }

    suspend fun sendEvent(
        eventName: String,
        alias: String,
        url: String? = null,
        function: (AnalyticsWidgetValue) -> Unit
    ) {
        val teamId = local.teamId
        val heightScreen = displayMetrics.heightPixels
        val widthScreen = displayMetrics.widthPixels
        val locale = Locale.getDefault().toString()
        val userAgent = "android-$osVersion"
        // Height comes first, so a 1080-wide, 2400-tall portrait screen is reported as 2400x1080.
        val screenSize = "${heightScreen}x$widthScreen"
        val screenBits = format.bitsPerPixel.toString()

        // The locale is sent in cpBrowserLanguage and the SDK version in cpWidgetVersion.
        val object2Send = AnalyticsWidgetValue(
            teamId,
            eventName,
            alias,
            userAgent,
            url,
            screenSize,
            screenBits,
            "list",
            cpBrowserLanguage = locale,
            cpWidgetVersion = version,
        )
        remote.sendEvent(object2Send)
        // The callback runs only after remote.sendEvent returns; if that call throws, the callback
        // is skipped.
        function(object2Send)
    }

    companion object : SingletonHolder<JoinRepository, Context>(::JoinRepository)
}
