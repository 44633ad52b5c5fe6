/*
 * Sends analytics events and fetches a widget's stories for a team, alias and widget type. A
 * failed send is logged and swallowed. A fetch first sets the shared TIMEOUT_API_V2, then fills in
 * the device language if the caller gave none, and prefixes every option key before passing the
 * options to getStories.
 */
package com.telverio.androidsdk.data.repository.remote

import android.os.Build
import android.util.Log
import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import com.telverio.androidsdk.data.model.StoriesValue
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.data.network.analytics.analyticsService
import com.telverio.androidsdk.data.network.stories.TIMEOUT_API_V2
import com.telverio.androidsdk.data.network.stories.storiesService
import java.util.Locale

class JoinRemoteRepository {
	
	suspend fun sendEvent(event: AnalyticsWidgetValue) {
		try {
			analyticsService.sendEvent(event)
		} catch (e: Exception) {
			// The error is logged, not rethrown, so callers never see a failed send.
			Log.e("TelveRio", "JoinRemoteRepository sendEvent: $e")
		}
	}
	
	
	suspend fun fetchStories(
		teamId: String,
		alias: String,
		type: WidgetType,
		timeout: Long = 10,
		options: MutableMap<String, String>,
	): List<StoryValue> {
		// This assigns a top-level variable, so the value also applies to later calls made by
		// other callers.
		TIMEOUT_API_V2 = timeout
		
		// Default the language option to the device language when not provided
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// putIfAbsent needs API 24, so older devices do the same check by hand. Both branches
			// change the caller's map.
			options.putIfAbsent("language", Locale.getDefault().language)
		} else if (!options.containsKey("language")) {
			options["language"] = Locale.getDefault().language
		}
		// For example {"language":"fr"} becomes {"wcp_language":"fr"}.
		val updatedOptions = options.mapKeys { "wcp_${it.key}" }
		
		
		val storiesValue: StoriesValue =
			storiesService.getStories(teamId, alias, type.width, type.height, "sdk", updatedOptions)
		
		return storiesValue.stories
	}
	
}
