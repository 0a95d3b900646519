// Stand-in for the content API server, which can't be had here: answers the two requests RtvApiService makes,
// from a feed data file ({"id","title","entries":[{"id","title","summary","src"}]}, an entry without src has no
// media group); 500 while that file is missing.
package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress

class ContentApi(@Volatile var feed: File) : Dispatcher() {
    private val om = ObjectMapper()
    private val server = MockWebServer().also {
        it.setDispatcher(this)
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The base URL that RtvApiService takes from the rtv.api.url setting. */
    val url: String = server.url("").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (request.method != "GET" || url.queryParameter("client_id") == null) return MockResponse().setResponseCode(400)
        if (!feed.isFile) return MockResponse().setResponseCode(500)
        val data = om.readTree(feed)
        val response = om.createObjectNode()
        when {
            url.encodedPath() == "/pipes/page" && url.queryParameter("name") == "home" ->
                response.putArray("shelves").addObject().put("link", "${this.url}/pipes/shelf?id=${data["id"].asText()}")
            url.encodedPath() == "/pipes/shelf" && url.queryParameter("id") == data["id"].asText() -> {
                response.put("id", data["id"].asText())
                response.putObject("type").put("name", "shelf")
                response.put("title", data["title"].asText())
                val entries = response.putArray("entry")
                data["entries"].forEach { item ->
                    val entry = entries.addObject().setAll<ObjectNode>(item as ObjectNode)
                    val groups = entry.putArray("media_group")
                    entry.remove("src")?.let {
                        groups.addObject().put("type", "video").putArray("media_item").addObject().put("key", "src").put("src", it.asText())
                    }
                }
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(om.writeValueAsString(om.createObjectNode().set<ObjectNode>("response", response)))
    }
}
