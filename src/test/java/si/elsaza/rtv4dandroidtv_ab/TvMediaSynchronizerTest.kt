/*
 * Tests the synchronizer against the stub content API. Each case writes feed text into a temporary
 * feed.json that the API serves. It then either lets WorkManager run the job that launching the
 * app enqueues or runs the worker directly, and compares the stored item ids and the published
 * channels with their program links. channels() also asserts that every channel has a non-empty
 * logo. The last case calls upsertChannel directly to check that a second call updates the channel
 * rather than adding one.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.media.tv.TvContract
import android.net.Uri
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaCollection
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaDatabase
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaMetadata
import si.elsaza.rtv4dandroidtv_ab.util.TvLauncherUtils
import si.elsaza.rtv4dandroidtv_ab.worker.TvMediaSynchronizer
import stubs.ContentApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TvMediaSynchronizerTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var feed: File
    private lateinit var api: ContentApi

    @Before
    fun host() {
        feed = folder.newFile("feed.json")
        // Each test starts from a copy of the bundled feed, so it can rewrite the file freely.
        File("stubs/host/feed.json").copyTo(feed, overwrite = true)
        api = Start.host(feed)
    }

    /** Launches the app, then lets WorkManager run the job it enqueued, once per feed. */
    private fun runEnqueuedJob(vararg feeds: String) {
        // Launching enqueues the synchronizer. single() fails if no work item, or more than one,
        // carries its tag.
        Start.launch()
        val work = WorkManager.getInstance(app).getWorkInfosByTag(TvMediaSynchronizer::class.java.name).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        feeds.forEachIndexed { run, text ->
            feed.writeText(text)
            if (run == 0) driver.setInitialDelayMet(work.id) else driver.setPeriodDelayMet(work.id)
            driver.setAllConstraintsMet(work.id)
        }
    }

    private fun runWorker(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, TvMediaSynchronizer::class.java, SynchronousExecutor()).build().doWork()

    private fun stored() = TvMediaDatabase.getInstance(app).metadata().findAll().map { it.id }.toSet()

    /** Channel name to the intent links of its programs. */
    private fun channels(): Map<String, List<String>> {
        val resolver = app.contentResolver
        return resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.associate {
                val id = it.getLong(it.getColumnIndex("_id"))
                assertTrue(resolver.openInputStream(TvContract.buildChannelLogoUri(id))!!.use { logo -> logo.readBytes().isNotEmpty() })
                it.getString(it.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)) to
                    resolver.query(TvContract.buildPreviewProgramsUriForChannel(id), null, null, null, null)!!.use { p ->
                        generateSequence { if (p.moveToNext()) p.getString(p.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTENT_URI)) else null }.toList()
                    }
            }
        }
    }

    /**
     * The intent links the bundled feed's items e1, e2 and e3 are expected to get.
     */
    private val links = listOf("e1", "e2", "e3").map { "https://tv.example.org/program/$it" }

    @Test
    fun hourlyJobStoresFeedAndPublishesChannel() {
        runEnqueuedJob(feed.readText())
        assertEquals(setOf("e1", "e2", "e3"), stored())
        assertEquals(mapOf("Recommended" to links), channels())
    }

    @Test
    fun entryGoneFromFeedLosesRowAndProgram() {
        // The second run's feed drops every line mentioning "e2". Both e2's stored row and its
        // program must then be gone.
        runEnqueuedJob(feed.readText(), feed.readLines().filter { !it.contains("\"e2\"") }.joinToString("\n"))
        assertEquals(setOf("e1", "e3"), stored())
        assertEquals(mapOf("Recommended" to links - links[1]), channels())
    }

    @Test
    fun entryWithoutMediaIsStillSynced() {
        // With e2's src field removed, e2 must still be stored and shown.
        runEnqueuedJob(feed.readText().replace(", \"src\": \"https://tv.example.org/media/e2.m3u8\"", ""))
        assertEquals(setOf("e1", "e2", "e3"), stored())
        assertEquals(mapOf("Recommended" to links), channels())
    }

    @Test
    fun apiErrorsFailAndKeepStoredRows() {
        // Runs the worker directly, outside WorkManager: it succeeds with the feed and fails once
        // the feed file is gone.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        feed.delete()
        assertEquals(ListenableWorker.Result.failure(), runWorker())

        val server = MockWebServer()
        // Points the synchronizer at a mock server. The first worker run gets a shelf list whose
        // shelf answers 404, the second an empty shelf list, and both must fail.
        System.setProperty("rtv.api.url", server.url("").toString().trimEnd('/'))
        server.enqueue(MockResponse().setBody("""{"response":{"shelves":[{"link":"${server.url("/shelf?id=1")}"}]}}"""))
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        server.enqueue(MockResponse().setBody("""{"response":{"shelves":[]}}"""))
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        server.shutdown()

        // None of these failures may remove the rows or channel written by the first run.
        assertEquals(setOf("e1", "e2", "e3"), stored())
        assertEquals(mapOf("Recommended" to links), channels())
    }

    @Test
    fun upsertChannelTwiceLeavesOneChannel() {
        // Blank fields and Uri.EMPTY posters are enough here. The logo comes from a mipmap
        // resource URI, so the logo copy has bytes to read.
        val collection = TvMediaCollection("c1", "Films", "", TvLauncherUtils.resourceUri(app.resources, R.mipmap.ic_channel_logo))
        val items = listOf("e1", "e2").map { TvMediaMetadata(it, "c1", it, Uri.EMPTY, "", null, null, null, "", null) }
        TvLauncherUtils.upsertChannel(app, collection, items)
        // A new title with the same collection id c1 must update the one channel, leaving only
        // "Films 2" with the links for e1 and e2.
        TvLauncherUtils.upsertChannel(app, collection.copy(title = "Films 2"), items)
        assertEquals(mapOf("Films 2" to links.take(2)), channels())
    }
}
