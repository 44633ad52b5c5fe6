package com.telverio.androidsdk.ui.player.animation

/**
 * Animation listener's interface for container animation.
 */
internal interface StoryPlayerAnimationListener {

    /**
     * Handle when animation ended.
     *
     * @param forward start position of container animation.
     */
    fun onAnimationEnded(forward: Boolean) {}

    /**
     * Handle when animation canceled.
     *
     * @param forward start position of container animation.
     */
    fun onAnimationCanceled(forward: Boolean) {}
}
