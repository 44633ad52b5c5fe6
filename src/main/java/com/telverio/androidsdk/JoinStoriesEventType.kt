/*
 * Closed set of singleton event kinds passed to JoinStoriesAnalyticsCallback; because the
 * interface is sealed, a when over it can be exhaustive without an else branch.
 */
package com.telverio.androidsdk

/**
 * Analytics event types
 *
 * @see JoinStoriesAnalyticsCallback
 */
sealed interface JoinStoriesEventType {
    object WidgetMounted: JoinStoriesEventType
    object StoriesFetched: JoinStoriesEventType
    object ComponentVisible50: JoinStoriesEventType
    object ComponentVisible75: JoinStoriesEventType
    object FirstClickOnWidget: JoinStoriesEventType
    object AdditionalClickOnWidget: JoinStoriesEventType
}
