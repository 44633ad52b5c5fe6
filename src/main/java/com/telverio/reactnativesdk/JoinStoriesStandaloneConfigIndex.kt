/*
 * Each constant's ordinal is the index startStandAlonePlayer reads from its props array.
 * Reordering the constants changes which array slot each setting comes from.
 */
package com.telverio.reactnativesdk

enum class JoinStoriesStandaloneConfigIndex {
    alias,
    requestTimeoutInterval,
    customParameters,
    playerBackgroundColor,
    playerStandaloneAnimationOrigin,
    playerVerticalAnchor,
    playerShowShareButton,
    playerClosingButton,
    playerHorizontalMargins,
    playerCornerRadius,
    playerProgressBarDefaultColor,
    playerProgressBarFillColor,
    playerProgressBarThickness,
    playerProgressBarRadius
}
