/*
 * Stands in for the relay HTTP server. The MockWebServer, started on construction, sends every
 * request through dispatch. dispatch records the method and path, the Authorization header and the
 * JSON body, then answers by path. Tests set heartbeat, add to queued and lower failAfter to shape
 * the answers, and reports picks out the report posts for one message.
 */
package com.velronix.simrelay

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** The relay server as a test plays it: answers by path, hands out queued messages, records requests. */
class FakeRelay : Dispatcher() {
    class Request(val line: String, val bearer: String?, val body: JSONObject)

    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl = server.url("/api").toString()
    val requests = CopyOnWriteArrayList<Request>()
    val queued = ConcurrentLinkedQueue<JSONObject>()
    @Volatile var heartbeat = JSONObject()

    /** Requests after this many fail with 503. */
    @Volatile var failAfter = Int.MAX_VALUE

    override fun dispatch(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        // Only the "/api/" prefix is cut, so "/api/messages/pending?limit=5" becomes
        // "messages/pending?limit=5" with its query kept, which is why the pending route matches
        // by prefix.
        val path = request.path!!.removePrefix("/api/")
        // A bodiless request such as a GET is recorded with an empty JSON object.
        requests += Request("${request.method} $path", request.getHeader("Authorization"), JSONObject(text.ifEmpty { "{}" }))
        // The request is recorded before this check, so with failAfter = 1 the first request
        // succeeds and the second gets 503 but still appears in requests.
        if (requests.size > failAfter) return MockResponse().setResponseCode(503).setBody("""{"message":"down"}""")
        val answer = when {
            path == "devices/register" -> JSONObject().put("device_token", "dev-1")
            path == "devices/heartbeat" -> heartbeat
            // Drains the whole queue into one answer; the break inside put ends the loop once poll
            // returns null.
            path.startsWith("messages/pending") ->
                JSONObject().put("messages", JSONArray().apply { while (true) put(queued.poll() ?: break) })
            else -> JSONObject()
        }
        return MockResponse().setBody(answer.toString())
    }

    /**
     * Matches the whole line, so only POSTs to that message's report path count, in the order they
     * arrived.
     */
    fun reports(messageId: Long) = requests.filter { it.line == "POST messages/$messageId/report" }.map { it.body }
}
