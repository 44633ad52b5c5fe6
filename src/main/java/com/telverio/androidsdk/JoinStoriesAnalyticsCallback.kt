/*
 * Single-method hook that receives an analytics event type and its payload.
 */
package com.telverio.androidsdk

import com.telverio.androidsdk.data.model.AnalyticsWidgetValue

interface JoinStoriesAnalyticsCallback {
    fun onAnalyticsCallback(event: JoinStoriesEventType, data: AnalyticsWidgetValue)
}
