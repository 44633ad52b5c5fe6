/*
 * Holds two required, non-null strings: firstFrame and lastFrame paths.
 */
package com.telverio.androidsdk.data.model

data class PostersPath(
    val firstFrame: String,
    val lastFrame: String
)
