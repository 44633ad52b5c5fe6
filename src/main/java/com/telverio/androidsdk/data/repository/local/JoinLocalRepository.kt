/*
 * Stores SDK state in one private SharedPreferences file: a team id, a viewed flag for each story,
 * and a mute flag. Callers get the instance through the companion, which extends SingletonHolder
 * with the private constructor and takes a Context. Reads fall back to "" or false when nothing is
 * stored. Writes go through androidx edit, which applies them asynchronously by default.
 */
package com.telverio.androidsdk.data.repository.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.telverio.androidsdk.data.SingletonHolder

class JoinLocalRepository private constructor(context: Context){
	
	//================================================================================
	// Properties
	//================================================================================
	
	private val preferences: SharedPreferences =
		context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
	
	//================================================================================
	// Getter
	//================================================================================
	
	var teamId: String
		get() = preferences.getString(TEAM_ID_KEY, "") ?: ""
		set(value) {
			preferences.edit {
				putString(TEAM_ID_KEY, value)
			}
		}
	
	fun saveStoryViewed(storyId: String) {
		preferences.edit {
			putBoolean(storyViewedKey(storyId), true)
		}
	}
	
	fun isStoryViewed(storyId: String): Boolean {
		return preferences.getBoolean(storyViewedKey(storyId), false)
	}
	
	
	/**
	 * Each story gets its own boolean key in the shared file, for example "abc" becomes
	 * "story_viewed_abc". No method here removes these keys.
	 */
	private fun storyViewedKey(storyId: String): String {
		return KEY_STORY_VIEWED_PREFIX + storyId
	}
	
	fun saveMuteStory(mute: Boolean) {
		preferences.edit {
			putBoolean(KEY_STORY_MUTE, mute)
		}
	}
	
	/**
	 * Reads false until saveMuteStory has stored a value.
	 */
	val muteStory: Boolean
		get() = preferences.getBoolean(KEY_STORY_MUTE, false)
	
	
	//================================================================================
	// Companion
	//================================================================================
	
	companion object: SingletonHolder<JoinLocalRepository, Context>(::JoinLocalRepository) {
		
		const val TEAM_ID_KEY = "team_id"
		const val SHARED_PREFERENCES_NAME = "joinstories-sdk-preferences"
		const val KEY_STORY_VIEWED_PREFIX = "story_viewed_"
		const val KEY_STORY_MUTE = "story_mute"
		
	}
	
}
