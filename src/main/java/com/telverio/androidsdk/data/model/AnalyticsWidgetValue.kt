/*
 * Analytics payload handed to JoinStoriesAnalyticsCallback with its event; the nullable fields
 * have defaults ("app", "widget", a one-item workspace list), so a caller must supply only the
 * non-null strings.
 */
package com.telverio.androidsdk.data.model

data class AnalyticsWidgetValue(
    val eventOwner: String,
    val eventType: String,
    val cpWidgetAlias: String,
    val cpUserAgent: String,
    val cpGoToUrl: String? = null,
    val cpScreenResolution: String,
    val cpScreenColor: String,
    val cpWidgetType: String,
    val eventUrl: String? = "app",
    val cpBaseUrl: String? = "app",
    val cpBrowserLanguage: String,
    val cpWidgetVersion: String,
    val eventWidgetWorkspaces: List<String>? = listOf("ws_default"),
    val eventCategory: String? = "widget",
    val cpTitle: String? = "app"
)
