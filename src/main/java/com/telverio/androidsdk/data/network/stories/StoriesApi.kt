package com.telverio.androidsdk.data.network.stories

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telverio.androidsdk.data.model.StoriesValue
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

const val API_BASE_URL = "https://api.widget-host.example/v2/teams/"

// Base URL of the stories API, read once when the service is first created; a run points it at
// another host before the first fetch
var storiesApiBaseUrl: String = API_BASE_URL

// Timeout in seconds, read once when the service is first created
var TIMEOUT_API_V2: Long = 10L

/**
 * Built on first access, so later changes to TIMEOUT_API_V2 do not affect the client; the Gson
 * adapter makes every StoriesValue response go through StoryListDeserializer.
 */
val storiesService: StoriesApiV2Service by lazy {
    val gsonBuild = GsonBuilder()
    gsonBuild.registerTypeAdapter(
        object : TypeToken<StoriesValue>() {}.type,
        StoryListDeserializer()
    )
    val gson = gsonBuild.create()

    // The same value bounds both the whole call and each read, and responses are not cached.
    val client = OkHttpClient.Builder()
        .callTimeout(TIMEOUT_API_V2, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_API_V2, TimeUnit.SECONDS)
        .cache(null).build()

    val retrofit = Retrofit.Builder().baseUrl(storiesApiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(client).build()

    retrofit.create(StoriesApiV2Service::class.java)
}
