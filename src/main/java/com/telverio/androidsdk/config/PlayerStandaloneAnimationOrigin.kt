/*
 * Closed set of six named origins for standalone player animation.
 */
package com.telverio.androidsdk.config

enum class PlayerStandaloneAnimationOrigin {
    TOP_LEFT,
    BOTTOM_LEFT,
    BOTTOM,
    BOTTOM_RIGHT,
    BOTTOM_CENTER,
    TOP_RIGHT
}
