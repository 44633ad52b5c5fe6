/*
 * Retrofit interface whose single suspend call POSTs an AnalyticsWidgetValue as plain-text UTF-8
 * to widgets/ under the analytics base URL.
 */
package com.telverio.androidsdk.data.network.analytics

import com.telverio.androidsdk.data.model.AnalyticsWidgetValue
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AnalyticsApiService {
    @Headers("Content-Type: text/plain; charset=utf-8")
    @POST("widgets/")
    suspend fun sendEvent(@Body event: AnalyticsWidgetValue)
}
