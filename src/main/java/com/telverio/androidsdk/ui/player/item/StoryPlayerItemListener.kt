package com.telverio.androidsdk.ui.player.item

import com.telverio.androidsdk.data.model.StoryValue

/**
 * What a [StoryPlayerItem] reports about the story it runs.
 */
interface StoryPlayerItemListener {
    /**
     * The page went back from the story's first page
     */
    fun onStoryStartReached(story: StoryValue)

    /**
     * The page went on from the story's last page
     */
    fun onStoryEndReached(story: StoryValue)

    /**
     * A link the user followed out of the story, not loaded in the player.
     */
    fun onStoryLinkClick(link: String)

    fun onStoryDebuggingMessage(message: String)

    /**
     * The page is ready and shows the story
     */
    fun onStoryItemLoaded(story: StoryValue)

    /**
     * The user toggled sound in the story; true means muted.
     */
    fun onStoryMute(mute: Boolean)
}
