/*
 * Pulls the recommended-items feed, brings the local TvMediaDatabase in line with it and publishes
 * the result to the TV launcher as channels and programs. doWork calls the companion's
 * synchronize. That runs parseMediaFeed to completion, deletes stored rows and launcher entries
 * that are no longer in the feed, inserts the fresh rows and then upserts one launcher channel per
 * collection. The API client sits in the companion object, so all worker instances share it.
 * synchronize is locked on the companion, so two runs cannot interleave their deletes and inserts.
 */
package si.elsaza.rtv4dandroidtv_ab.worker

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.IOException

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

import si.elsaza.rtv4dandroidtv_ab.R
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaCollection
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaDatabase
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaMetadata
import si.elsaza.rtv4dandroidtv_ab.service.RtvApiService
import si.elsaza.rtv4dandroidtv_ab.util.TvLauncherUtils

class TvMediaSynchronizer(
    private val context:Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * Carries both tables' rows out of a single fetch so synchronize can reconcile metadata and
     * collections together.
     */
    private data class FeedParseResult(
        val metadata: List<TvMediaMetadata>,
        val collections: List<TvMediaCollection>
    )

    companion object {
        private const val TAG: String = "TvMediaSynchronizer"

        private val rtvApi = RtvApiService()

        /**
         * Returns null only when the API call returns null; a feed with no entry list still yields
         * its one collection and an empty metadata list.
         */
        private suspend fun parseMediaFeed(context: Context):FeedParseResult? {


            val json = rtvApi.getRecommendedItems() ?: return null

            val recommendedItems = json.entry

            var metadata : List<TvMediaMetadata>? = null

            val mediaItems = ArrayList<TvMediaMetadata>()
            val collections: List<TvMediaCollection>

            // The feed always maps to exactly one collection keyed by the feed id, with a fixed
            // title and an empty description and URI.
            collections = listOf(
                    TvMediaCollection(
                            json.id,
                            "RTV 365",
                            "",
                            Uri.parse("")
                    )
            )
            if(recommendedItems!=null)
            {
                // Every item is tied to the one feed collection; the preview comes from the first
                // media item of the first media group, and an entry without one has no preview.
                metadata = recommendedItems.map {
                    val collection = collections.first()
                    TvMediaMetadata(
                        it.id,
                        collectionId = collection.id,
                        title = it.title,
                        logo = Uri.parse(""),
                        studio = "",
                        type = null,
                        format = null,
                        ui_region = null,
                        description = it.summary,
                        preview_uri = it.mediaGroup.firstOrNull()?.mediaItem?.firstOrNull()?.src?.let{Uri.parse(it)}
                    )
                }
            }
            if (metadata != null)
            {
                mediaItems.addAll(metadata)
            }
            return FeedParseResult(mediaItems, collections)
        }

        @Synchronized
        @Throws(IOException::class, InterruptedException::class)
        fun synchronize(context: Context) {

            Log.d(
                TAG,
                "Starting synchronization work"
            )
            val db = TvMediaDatabase.getInstance(context)
            // runBlocking bridges the suspending fetch into the synchronous worker thread; the !!
            // turns a null feed into an exception, which doWork reports as failure.
            val result = runBlocking {
                parseMediaFeed(context)
            }!!

            // Adjust the existing database
            val validItemIds = result.metadata.map { it.id }
            // A stored item is stale when its id is missing from the feed; for example, stored a,
            // b, c against feed a, c drops only b, from both the database and the launcher.
            db.metadata().findAll().filter {
                it.id !in validItemIds
            }.forEach {
                db.metadata().delete(it)
                TvLauncherUtils.removeProgram(
                    context,it)
            }
            // Stored collections are matched against the feed's collections with equals, not by id
            // alone.
            db.collections().findAll().filter {
                it !in result.collections
            }.forEach {
                db.collections().delete(it)
                TvLauncherUtils.removeChannel(
                    context,it)
            }

            // Insert new database rows
            db.metadata().insert(*result.metadata.toTypedArray())
            db.collections().insert(*result.collections.toTypedArray())

            // Create the launcher channels, the first one under the default channel name and logo
            val collectionTitle = context.getString(R.string.default_channel_name)
            // copy keeps the feed id, so findByCollection returns the items inserted just above;
            // this step must therefore run after the inserts.
            val collection = result.collections.first().copy(title = collectionTitle, uri = TvLauncherUtils.resourceUri(
                context.resources, R.mipmap.ic_channel_logo))

            TvLauncherUtils.upsertChannel(context, collection, db.metadata().findByCollection(collection.id))

            // With the single feed collection, subList(1, 1) is empty and this loop publishes
            // nothing further.
            for (otherCollection in result.collections.subList(1, result.collections.size)) {
                TvLauncherUtils.upsertChannel(context, otherCollection, db.metadata().findByCollection(otherCollection.id))
            }
        }
    }

    /**
     * Any exception from the fetch, the database or the launcher calls ends the work as a failure,
     * with no retry requested.
     */
    override fun doWork(): Result {
        return try {
            synchronize(context)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}

/**
 * Maps each element in index order into a new list; an empty array gives an empty list.
 */
private fun <T> JSONArray.mapString(transform: (String) -> T): List<T> {
    val collection = ArrayList<T>()
    for (i in 0 until length())
        collection.add(transform(getString(i)))
    return collection
}

/**
 * getJSONObject throws JSONException on an element that is not an object, which aborts the whole
 * mapping.
 */
private fun <T> JSONArray.mapObject(transform: (JSONObject) -> T): List<T> {
    val collection = ArrayList<T>()
    for (i in 0 until length())
        collection.add(transform(getJSONObject(i)))
    return collection
}
