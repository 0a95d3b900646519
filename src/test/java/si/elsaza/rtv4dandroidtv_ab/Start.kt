/*
 * Plays the TV's part around the app under Robolectric. main writes its arguments into system
 * properties, runs start through JUnitCore and exits with 0 only on success. start reads those
 * properties and sets up the host, then launches MainActivity and replays the page's bridge calls.
 * Last, it releases the enqueued synchronizer once per feed file, printing the stored item count
 * and the channels after each run. The companion helpers are also used by MainActivityTest and
 * TvMediaSynchronizerTest, so changes to them reach every test.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaDatabase
import si.elsaza.rtv4dandroidtv_ab.util.TvLauncherUtils
import si.elsaza.rtv4dandroidtv_ab.worker.TvMediaSynchronizer
import stubs.ContentApi
import stubs.TvProvider
import java.io.File
import kotlin.system.exitProcess

/**
 * The start, not a test: plays the TV's part under Robolectric. It launches MainActivity as the
 * launcher does (or with the VIEW intent of the given link), prints what the WebView loaded, plays
 * the page's calls to the Android interface and prints the Watch Next row, then lets WorkManager run
 * the enqueued synchronizer once per feed file and prints the home-screen channel.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // All three start properties must be set before start runs, which main does. The first
        // feed file is served at launch, and each feed then backs one synchronizer run.
        val feeds = System.getProperty("start.feed").split(',').map { File(it.trim()) }
        val api = host(feeds.first())
        val link = System.getProperty("start.uri")
        // A blank link means a launcher start; anything else becomes a VIEW intent.
        val intent = if (link.isBlank()) launcherIntent() else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = launch(intent).get()
        println("WebView loaded: ${shadowOf(webView(activity)).lastLoadedUrl}")

        // The page's part: calls to the Android interface, "method|arg|arg;method|..."
        val app = RuntimeEnvironment.getApplication()
        val page = shadowOf(webView(activity)).getJavascriptInterface("Android")
        // Example: "updatePlaybackState|true|5000|60000;exitApp" calls updatePlaybackState with
        // three arguments, then exitApp. The method is the first one with that name and argument
        // count. Each argument is converted by its parameter type to Int, Long or Boolean, and any
        // other type gets the raw string.
        System.getProperty("start.page").split(';').filter { it.isNotBlank() }.map { it.trim().split('|') }.forEach { call ->
            val method = page.javaClass.methods.first { it.name == call[0] && it.parameterCount == call.size - 1 }
            method.invoke(page, *method.parameterTypes.zip(call.drop(1)) { type, arg ->
                when (type) { Int::class.java -> arg.toInt(); Long::class.java -> arg.toLong(); Boolean::class.java -> arg.toBoolean(); else -> arg }
            }.toTypedArray())
            // Runs work the call posted, such as finishing, before the state is printed.
            shadowOf(Looper.getMainLooper()).idle()
            println("Page called ${call[0]}; Watch Next: ${TvLauncherUtils.getWatchNextPrograms(app)}" + if (activity.isFinishing) "; activity finishing" else "")
        }

        // single() requires exactly one work item tagged with the synchronizer's class name, which
        // the launch must have enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(TvMediaSynchronizer::class.java.name).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        feeds.forEachIndexed { run, feed ->
            api.feed = feed
            // The first run needs the initial delay met and later runs the period delay. With the
            // synchronous executor, the worker runs once all constraints are met.
            if (run == 0) driver.setInitialDelayMet(work.id) else driver.setPeriodDelayMet(work.id)
            driver.setAllConstraintsMet(work.id)
            // The run's result is the last log message starting with "Worker result", cut off
            // before " for".
            println("Run ${run + 1} on $feed: " + ShadowLog.getLogs().last { it.msg.startsWith("Worker result") }.msg.substringBefore(" for") +
                    ", ${TvMediaDatabase.getInstance(app).metadata().findAll().size} items stored")
            printChannels()
        }
    }

    private fun printChannels() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)!!.use { channel ->
            while (channel.moveToNext()) {
                val id = channel.getLong(channel.getColumnIndex("_id"))
                // Reads the whole logo to print its size. The !! fails the run if the channel has
                // no logo stream.
                val logo = resolver.openInputStream(TvContract.buildChannelLogoUri(id))!!.use { it.readBytes().size }
                println("Channel $id \"${channel.getString(channel.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))}\", logo $logo bytes, app link ${channel.getString(channel.getColumnIndex(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI))}")
                resolver.query(TvContract.buildPreviewProgramsUriForChannel(id), null, null, null, null)!!.use { program ->
                    while (program.moveToNext()) println("  Program \"${program.getString(program.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE))}\" " +
                            program.getString(program.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTENT_URI)))
                }
            }
        }
    }

    companion object {
        /** What the TV installs before the app starts: the TV provider, WorkManager, and the content API at rtv.api.url. */
        fun host(feed: File): ContentApi {
            // Registers the stub TvProvider under the TV provider's authority, so TvContract URIs
            // resolve to it.
            Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
            // The synchronous executor makes released work run on the calling thread.
            WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            // The stub API's URL is published as rtv.api.url. TvMediaSynchronizerTest overwrites
            // this property to point at a mock server.
            return ContentApi(feed).also { System.setProperty("rtv.api.url", it.url) }
        }

        /** The activity's content view. */
        fun webView(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        /**
         * setup() takes the activity through create, start, postCreate, resume and visible. The
         * default intent is the Leanback launcher's MAIN intent.
         */
        fun launch(intent: Intent = launcherIntent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

        fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)

        /** Arguments: the deep link (blank: the launcher's start), the feed files (comma-separated), the page's calls. */
        @JvmStatic
        fun main(args: Array<String>) {
            // Missing arguments fall back to a launcher start, the bundled feed and no page calls.
            System.setProperty("start.uri", args.getOrElse(0) { "" })
            System.setProperty("start.feed", args.getOrElse(1) { "stubs/host/feed.json" })
            System.setProperty("start.page", args.getOrElse(2) { "" })
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
