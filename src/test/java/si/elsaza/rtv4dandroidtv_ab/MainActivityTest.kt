/*
 * Robolectric tests of MainActivity's WebView shell. They cover launch and deep-link URLs, the
 * host check on loads, back-key handling, reloading after time in the background, the JavaScript
 * bridge named Android, and the media session. Before each test, Start installs the TV provider,
 * WorkManager and the stub content API. Results are read from the shadow WebView's last loaded URL
 * and last evaluated script. RecordingMediaSession stands in for the framework session so the
 * tests can see the callback, metadata, session activity and playback state the app sets.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Records what the app hands its media session, which Robolectric's session keeps to itself. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    var lastCallback: MediaSession.Callback? = null
    var isOn = false
    var lastMetadata: MediaMetadata? = null
    var lastActivity: PendingIntent? = null
    var lastState: PlaybackState? = null

    /**
     * setCallback also stores this shadow in last, which is how a test finds the session the
     * activity created. If no callback is ever set, last stays uninitialised and reading it
     * throws.
     */
    @Implementation fun setCallback(callback: MediaSession.Callback?, handler: android.os.Handler?) { lastCallback = callback; last = this }
    @Implementation fun setActive(active: Boolean) { isOn = active }
    @Implementation fun setMetadata(metadata: MediaMetadata?) { lastMetadata = metadata }
    @Implementation fun setSessionActivity(pi: PendingIntent?) { lastActivity = pi }
    @Implementation fun setPlaybackState(state: PlaybackState?) { lastState = state }

    /**
     * Static, so it holds the most recent session set in this process, whichever test created it.
     */
    companion object { lateinit var last: RecordingMediaSession }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class MainActivityTest {
    /**
     * The base URL the tests expect every page load to start with.
     */
    private val webapp = "https://tv.example.org"

    @Before
    fun host() {
        // Runs before each test so the providers and the API URL exist before any activity starts.
        Start.host(File("stubs/host/feed.json"))
    }

    private fun loaded(activity: MainActivity) = shadowOf(Start.webView(activity)).lastLoadedUrl

    private fun bridge(activity: MainActivity) =
        shadowOf(Start.webView(activity)).getJavascriptInterface("Android") as MainActivity.JavaScriptInterface

    /**
     * Advances the main looper clock by millis and runs whatever comes due, which lets posted work
     * and timed windows play out.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun launcherOpensWebApp() {
        val webView = Start.webView(Start.launch().get())
        assertEquals(webapp, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
    }

    @Test
    fun deepLinksAtLaunch() {
        // A program link's last path segment becomes the hash route: /program/abc loads
        // $webapp/#/home/media/abc. A MEDIA_URL extra is loaded as given.
        val program = Start.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example.org/program/abc"))).get()
        assertEquals("$webapp/#/home/media/abc", loaded(program))
        val media = Start.launch(Start.launcherIntent().putExtra("MEDIA_URL", "$webapp/#/home/media/7")).get()
        assertEquals("$webapp/#/home/media/7", loaded(media))
    }

    @Test
    fun deepLinksWhileRunning() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        // singleTask is checked so that later intents reach the running activity through
        // newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        val controller = Start.launch()
        controller.newIntent(Intent().putExtra("MEDIA_URL", "$webapp/#/player/9"))
        assertEquals("$webapp/#/player/9", loaded(controller.get()))
        // With an empty id segment, the test expects the fragment after // to serve as the route,
        // giving #/home/media/5.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example.org/program//#/home/media/5")))
        assertEquals("$webapp/#/home/media/5", loaded(controller.get()))
    }

    @Test
    fun hostGuard() {
        // A MEDIA_URL on another host must load nothing, so lastLoadedUrl stays null.
        assertNull(loaded(Start.launch(Start.launcherIntent().putExtra("MEDIA_URL", "https://evil.example.com/#/x")).get()))
        val activity = Start.launch().get()
        val webView = Start.webView(activity)
        val client = shadowOf(webView).webViewClient
        // true means the WebView does not load the link itself. A foreign host leaves the loaded
        // URL unchanged, while a same-host link is then loaded by the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://evil.example.com/page"))
        assertEquals(webapp, loaded(activity))
        assertTrue(client.shouldOverrideUrlLoading(webView, "$webapp/#/page"))
        assertEquals("$webapp/#/page", loaded(activity))
    }

    @Test
    fun backKeyGoesToPageAndNeverCloses() {
        val activity = Start.launch().get()
        val webView = Start.webView(activity)
        val client = shadowOf(webView).webViewClient
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press is consumed and passed to the page as a script carrying keyCode
        // 461. A second press right after is not consumed, and once 400 ms have passed a press is
        // consumed again.
        assertTrue(client.shouldOverrideKeyEvent(webView, back))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'keyCode': 461"))
        assertFalse(client.shouldOverrideKeyEvent(webView, back))
        idle(400)
        assertTrue(client.shouldOverrideKeyEvent(webView, back))
        // Even the activity's own back press must leave it running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun reloadOnlyAfterTimeAway() {
        val controller = Start.launch()
        val webView = Start.webView(controller.get())
        // Moves the page to player route 3 so a reload can be told apart from a plain resume.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$webapp/#/player/3")
        controller.pause()
        // A minute in the background keeps the current URL on resume.
        idle(60_000)
        controller.resume()
        assertEquals("$webapp/#/player/3", loaded(controller.get()))
        controller.pause()
        // A background timestamp thirty minutes old makes resume load $webapp/#/3 instead of the
        // player route.
        MainActivity.PreferenceHelper.saveBackgroundTimestamp(controller.get(), System.currentTimeMillis() - 30 * 60_000)
        controller.resume()
        assertEquals("$webapp/#/3", loaded(controller.get()))
    }

    @Test
    fun exitAppFinishes() {
        val activity = Start.launch().get()
        bridge(activity).exitApp()
        // The test expects finishing to be posted, so the looper must run before isFinishing turns
        // true.
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyBelowApi26WithoutMediaSession() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 25 for the whole lifecycle and restored in finally so later tests
        // see the real level. The test passes as long as nothing throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            Start.launch().pause().stop().destroy()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun mediaSession() {
        val activity = Start.launch().get()
        val images = MockWebServer()
        images.enqueue(MockResponse().setBody(Buffer().write(File("src/main/res/mipmap/icon.png").readBytes())))
        val session = RecordingMediaSession.last
        val media = "$webapp/#/player/42"
        bridge(activity).signalPlaybackStart("Title", "Description", "Author", images.url("/art.png").toString(), media)

        // The art must have been requested at exactly the path given to signalPlaybackStart.
        assertEquals("/art.png", images.takeRequest().path)
        val focus = shadowOf(activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.audioFocusRequest.focusGain)
        assertTrue(session.isOn)
        assertEquals("Title", session.lastMetadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        // The test expects the art bitmap in the metadata to be 96 pixels wide.
        assertEquals(96, session.lastMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ART).width)
        // The session activity must reopen MainActivity with the media URL in MEDIA_URL, the extra
        // the deep-link tests use.
        val reopen = shadowOf(session.lastActivity).savedIntent
        assertEquals(MainActivity::class.java.name, reopen.component!!.className)
        assertEquals(media, reopen.getStringExtra("MEDIA_URL"))

        bridge(activity).updatePlaybackState(true, 5_000, 60_000)
        assertEquals(PlaybackState.STATE_PLAYING, session.lastState!!.state)
        assertEquals(5_000, session.lastState!!.position)
        bridge(activity).updatePlaybackState(false, 5_000, 60_000)
        assertEquals(PlaybackState.STATE_PAUSED, session.lastState!!.state)
        // When paused, the test expects PLAYBACK_POSITION_UNKNOWN even though 5 000 ms was passed.
        assertEquals(PlaybackState.PLAYBACK_POSITION_UNKNOWN, session.lastState!!.position)

        val js = shadowOf(Start.webView(activity))
        // Session transport callbacks must reach the page as dispatchPauseEvent and
        // dispatchPlayEvent scripts once the looper has run.
        session.lastCallback!!.onPause()
        idle()
        assertTrue(js.lastEvaluatedJavascript.contains("dispatchPauseEvent();"))
        session.lastCallback!!.onPlay()
        idle()
        assertTrue(js.lastEvaluatedJavascript.contains("dispatchPlayEvent();"))
        session.lastCallback!!.onPause()
        idle()
        // After a pause from the session, regaining audio focus must start play on the page again.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertTrue(js.lastEvaluatedJavascript.contains("dispatchPlayEvent();"))

        // Stopping playback must deactivate the session.
        bridge(activity).signalPlaybackStop()
        assertFalse(session.isOn)
        images.shutdown()
    }
}
