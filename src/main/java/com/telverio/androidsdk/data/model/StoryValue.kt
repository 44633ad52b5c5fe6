/*
 * Holds one story's fields. Only url is a var, so it can be reassigned after construction.
 */
package com.telverio.androidsdk.data.model

data class StoryValue(
    val id: String,
    val containersLabel: String,
    val description: String,
    var url: String,
    val thumbnail: String,
    val postersPath: PostersPath,
    val lastPublishDate: String
)
