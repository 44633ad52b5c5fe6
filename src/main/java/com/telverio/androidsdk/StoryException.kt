package com.telverio.androidsdk

/**
 * Model that describes the error state during stories fetch from the backend
 */
data class StoryException(
    val message: String,
    val errorCode: Int? = null
)
