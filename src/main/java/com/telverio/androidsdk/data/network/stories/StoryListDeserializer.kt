/*
 * Turns the stories endpoint's JSON into a StoriesValue by walking the top-level "stories" array
 * and copying selected fields of each entry into a StoryValue. Any missing field, wrong JSON type
 * or other exception during the walk discards the whole list rather than skipping the bad entry.
 */
package com.telverio.androidsdk.data.network.stories

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.telverio.androidsdk.data.model.PostersPath
import com.telverio.androidsdk.data.model.StoriesValue
import com.telverio.androidsdk.data.model.StoryValue
import java.lang.reflect.Type

class StoryListDeserializer : JsonDeserializer<StoriesValue> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): StoriesValue {
        return try {
            // A missing "stories" key yields null here, so the call throws and control lands in
            // the catch.
            val stories: JsonArray = json.asJsonObject["stories"].asJsonArray
            val collection = ArrayList<StoryValue>(10)

            for (item in stories) {
                val jsonObject = item.asJsonObject
                val id = jsonObject["_id"].asString
                val label = jsonObject["containersLabel"].asString
                val url = jsonObject["url"].asString
                val date = jsonObject["lastPublishDate"].asString
                // The cover URL and both poster frames sit in nested objects; a missing or
                // JSON-null nested object throws just like a missing top-level field.
                val coverUrl = jsonObject["coverObjects"].asJsonObject["url"].asString
                val firstFrame = jsonObject["postersPath"].asJsonObject["firstFrame"].asString
                val lastFrame = jsonObject["postersPath"].asJsonObject["lastFrame"].asString

                val poster = PostersPath(firstFrame, lastFrame)

                collection.add(
                    StoryValue(
                        id,
                        label,
                        "",
                        url,
                        coverUrl,
                        poster,
                        date,
                    )
                )
            }
            // Entries keep the array's order, and an empty array gives an empty list without
            // reaching the catch.
            StoriesValue(stories = collection)
        } catch (e: Exception) {
            // Malformed payloads yield an empty story list
            Log.d("TelveRio", e.message.toString())
            StoriesValue(
                emptyList()
            )
        }
    }
}
