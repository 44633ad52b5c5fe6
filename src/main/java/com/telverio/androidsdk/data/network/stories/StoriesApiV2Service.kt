/*
 * Declares one suspending GET that loads a team's story container: team and alias fill the path,
 * while cover size, payload type and the extra options map become query parameters.
 */
package com.telverio.androidsdk.data.network.stories

import com.telverio.androidsdk.data.model.StoriesValue
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface StoriesApiV2Service {

    @GET("{team}/containers/{alias}")
    suspend fun getStories(
        @Path("team") team: String,
        @Path("alias") alias: String,
        @Query("coverWidth") coverWidth: String,
        @Query("coverHeight") coverHeight: String,
        @Query("payloadType") payloadType: String,
        @QueryMap options: Map<String, String>
    ): StoriesValue
}
