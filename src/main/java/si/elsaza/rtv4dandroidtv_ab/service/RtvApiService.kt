/*
 * Fetches the API's recommended home-page items with two sequential HTTP GETs: the first reads the
 * home page description and takes its first shelf's link, the second requests that link and parses
 * the shelf contents. Each request builds a fresh OkHttp client, and both responses are parsed by
 * one shared Jackson mapper. A non-200 status at either step yields null, while malformed JSON is
 * rethrown unchecked.
 */
package si.elsaza.rtv4dandroidtv_ab.service

import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.OkHttpClient
import okhttp3.Request
import si.elsaza.rtv4dandroidtv_ab.model.Pages
import si.elsaza.rtv4dandroidtv_ab.model.Shelves
import si.elsaza.rtv4dandroidtv_ab.model.ShelvesResponse

class RtvApiService {
    // The API's base URL; the system property rtv.api.url points a run elsewhere.
    private val rtvProdUrl: String get() = System.getProperty("rtv.api.url", "https://api.elsaza.si")
    /**
     * Sent as client_id on both requests.
     */
    private var clientId = "YOUR_CLIENT_ID"
    private var om = ObjectMapper()

    /** Build an HTTP client that follows redirects. */
    private fun client(): OkHttpClient {
        return OkHttpClient.Builder()
            .followRedirects(true)
            .build()
    }

    private fun getRecommendedItemsUrl(): String? {
        val request = Request.Builder()
            .url("$rtvProdUrl/pipes/page?client_id=$clientId&name=home")
            .get()
            .build()

        // use closes the response; since use is inline, the return null inside exits the whole
        // method.
        return client().newCall(request).execute().use { response ->
            if (response.code() != 200) {
                Log.d(TAG, "Could not fetch items URL.")
                return null
            }

            val responseBody = response.body()?.string()

            val pages = try {
                om.readValue(responseBody, Pages::class.java)
            } catch (e: JsonProcessingException) {
                // Wrapping means callers get an unchecked exception here rather than null.
                throw RuntimeException(e)
            }

            // Only the first shelf's link is used; an empty shelves list throws instead of
            // returning null.
            pages.response.shelves[0].link
        }
    }

    fun getRecommendedItems(): ShelvesResponse? {
        val itemsUrl = getRecommendedItemsUrl()
        if (itemsUrl == null) {
            return null
        }

        val request = Request.Builder()
            .url("$itemsUrl&client_id=$clientId")
            .get()
            .build()

        return client().newCall(request).execute().use { response ->
            if (response.code() != 200) {
                Log.d(TAG, "Could not fetch items.")
                return null
            }

            val responseBody = response.body()?.string()

            val shelves = try {
                om.readValue(responseBody, Shelves::class.java)
            } catch (e: JsonProcessingException) {
                throw RuntimeException(e)
            }

            shelves?.response
        }
    }

    companion object {
        private val TAG: String = RtvApiService::class.java.simpleName
    }
}
