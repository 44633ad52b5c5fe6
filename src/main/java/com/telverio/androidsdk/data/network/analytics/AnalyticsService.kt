package com.telverio.androidsdk.data.network.analytics

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit requires a base URL ending in a slash, which is why "widgets/" is relative to it.
 */
const val ANALYTICS_API_BASE_URL = "https://api.widgets-host.example/meas/"

/**
 * Built on first access and then shared, with no response cache on the client.
 */
val analyticsService: AnalyticsApiService by lazy {
    val okHttpBuilder = OkHttpClient.Builder()
        .cache(null)

    Retrofit.Builder()
        .baseUrl(ANALYTICS_API_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpBuilder.build())
        .build()
        .create(AnalyticsApiService::class.java)
}
