package com.telverio.androidsdk.data.network.analytics

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit requires a base URL ending in a slash, which is why "widgets/" is relative to it.
 */
const val ANALYTICS_API_BASE_URL = "https://api.widgets-host.example/meas/"

/**
 * Base URL of the analytics API, read once when the service is first created; a run points it at
 * another host before the first event.
 */
var analyticsApiBaseUrl: String = ANALYTICS_API_BASE_URL

/**
 * Built on first access and then shared, with no response cache on the client.
 */
val analyticsService: AnalyticsApiService by lazy {
    val okHttpBuilder = OkHttpClient.Builder()
        .cache(null)

    Retrofit.Builder()
        .baseUrl(analyticsApiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpBuilder.build())
        .build()
        .create(AnalyticsApiService::class.java)
}
