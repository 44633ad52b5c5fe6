/*
 * Wraps a non-null list of StoryValue items as one value.
 */
package com.telverio.androidsdk.data.model

data class StoriesValue(val stories: List<StoryValue>)
