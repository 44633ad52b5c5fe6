package com.telverio.androidsdk.ui.player.animation

/**
 * Animation handler's interface for animation when container starts.
 */
internal interface StoryPlayerAnimationHandler {

    /**
     * Creates animation when container starts.
     *
     * @param forward true if container should open false if should close
     * @param listener Animation listener.
     */
    fun start(forward: Boolean, listener: StoryPlayerAnimationListener? = null) {}
}
