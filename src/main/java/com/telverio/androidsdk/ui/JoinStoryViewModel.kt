/*
 * Serves story data to the UI by passing calls to a JoinRepository obtained for the given context.
 * It stores the mute flag and which stories have been viewed, fetches stories and adds query
 * parameters to each story URL, and sends analytics events on its own background scope. The
 * companion passes this class's constructor to SingletonHolder.
 */
package com.telverio.androidsdk.ui

import android.content.Context
import com.telverio.androidsdk.data.SingletonHolder
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.data.repository.JoinRepository
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class JoinStoryViewModel(context: Context) {

    /**
     * A SupervisorJob keeps one failed sendEvent coroutine from cancelling the scope, so later
     * events can still launch.
     */
    private val job = SupervisorJob()
    private val coroutineContext =
        Dispatchers.IO + job + CoroutineName("JoinStoryViewModel")
    private val ioLocalScope = CoroutineScope(coroutineContext)

    private val repository: JoinRepository = JoinRepository.getInstance(context)
    /**
     * The getter ignores the backing field and reads the repository on every access, so the stored
     * value is always the one returned.
     */
    var muteStory: Boolean = false
        get() = repository.getMuteStory()
        set(value) {
            field = value
            repository.saveMuteStory(value)
        }

    fun saveStoryViewed(story: StoryValue) {
        // The key joins the id and the last publish date, so a story republished with a new date
        // counts as unviewed again; for example, id "a" with date "d2" gives "a_d2".
        repository.saveStoryViewed(story.id + "_" + story.lastPublishDate)
    }

    fun isStoryViewed(story: StoryValue): Boolean {
        return repository.isStoryViewed(story.id + "_" + story.lastPublishDate)
    }

    suspend fun fetchStories(
        joinAlias: String,
        type: WidgetType = WidgetType.ThumbType,
        timeout: Long,
        playerShowShareButton: Boolean,
        options: Map<String,String>
    ) =
        repository.fetchStories(
            joinAlias,
            type,
            timeout,
            options
        ).map {
            // For example, a URL u with lastPublishDate 5 and the share button hidden becomes u +
            // "?referrer=sdk-android&lpd=5#embedMode=2".
            it.copy(url = it.url.plus(
                "?referrer=sdk-android&lpd=${it.lastPublishDate}${
                if (!playerShowShareButton) {
                    "#embedMode=2"
                } else ""
            }"))
        }

    fun sendEvent(
        eventName: String,
        alias: String,
        url: String? = null,
        completion: (value: AnalyticsWidgetValue)->Unit
    ) {
        // The launch is fire-and-forget: sendEvent returns at once, and completion is called later
        // from the repository callback inside this IO coroutine.
        ioLocalScope.launch {
            repository.sendEvent(eventName, alias, url){
                completion(it)
            }
        }
    }

    companion object : SingletonHolder<JoinStoryViewModel, Context>(::JoinStoryViewModel)
}
