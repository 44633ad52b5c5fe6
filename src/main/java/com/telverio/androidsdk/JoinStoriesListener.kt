package com.telverio.androidsdk

import com.telverio.androidsdk.ui.player.OnDismissState

/**
 * Interface definition for callbacks about story loading and player state
 */
interface JoinStoriesListener {
    /**
     * Callback invoked when the player-only components are loaded
     */
    fun onStoryPlayerOnlyLoaded() {}

    /**
     * Callback invoked when the data fetch encountered an error
     */
    fun onStoryFetchError(e: StoryException) {}

    /**
     * When stories are successfully fetched
     */
    fun onStoryFetchSuccess() {}

    /**
     * Callback invoked when the data fetch was successful but no stories exist
     */
    fun onStoryFetchEmpty() {}

    /**
     * Callback invoked when user clicks on a link in a story
     */
    fun onStoryLinkClick(link: String) {}

    /**
     * Callback invoked when the player-only view is dismissed
     */
    fun onStoryPlayerOnlyDismissed(state: OnDismissState) {}
}
