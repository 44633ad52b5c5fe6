/*
 * Stand-in for the stories API and the analytics API, servers that can't be had here. It serves,
 * on 127.0.0.1 and a free port, the stories that stubs/stories.json holds per team and alias in
 * the JSON form that StoryListDeserializer reads, answers an unknown team or alias with HTTP 404,
 * keeps each request's query, and records each analytics event posted to it. Compiled with the
 * tests and the examples; no part of the library.
 */
package com.telverio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class StoriesApiStub(dataFile: File = File("stubs/stories.json")) {

    /**
     * team → alias → stories, as read from the data file
     */
    private val teams: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    /**
     * Each stories request, with its query
     */
    val storyRequests: MutableList<URI> = CopyOnWriteArrayList()

    /**
     * Each analytics event posted, as its JSON body
     */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val storiesBaseUrl get() = "http://127.0.0.1:${server.address.port}/v2/teams/"
    val analyticsBaseUrl get() = "http://127.0.0.1:${server.address.port}/meas/"

    init {
        server.createContext("/v2/teams/") { exchange ->
            storyRequests.add(exchange.requestURI)
            // {team}/containers/{alias}
            val path = exchange.requestURI.path.removePrefix("/v2/teams/").split("/")
            val stories = if (path.size == 3 && path[1] == "containers") {
                teams.getAsJsonObject(path[0])?.get(path[2])
            } else null
            if (stories == null) {
                respond(exchange, 404, "{\"message\":\"no stories for ${exchange.requestURI.path}\"}")
            } else {
                respond(exchange, 200, JsonObject().apply { add("stories", stories) }.toString())
            }
        }
        server.createContext("/meas/widgets/") { exchange ->
            events.add(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
            respond(exchange, 200, "")
        }
        server.start()
    }

    /**
     * The events posted so far with this eventType
     */
    fun eventsOfType(eventType: String) = events.filter { it["eventType"].asString == eventType }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
