package com.telverio.androidsdk.config

/**
 * Represents the vertical position of the player
 */
enum class PlayerVerticalAnchor {
    /**
     * Vertical position the player is laid out against.
     */
    TOP, TOP_SAFE_AREA_BRIDGE, BOTTOM, CENTER
}
