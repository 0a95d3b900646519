/*
 * Hosts a web app in a full-screen WebView on Android TV and connects it to the platform's media
 * features. onCreate builds the WebView and loads a start URL taken from the launch intent,
 * schedules a periodic background sync worker and creates a MediaSession; later intents pass
 * through onNewIntent. All page loads go through safeLoadUrl, which loads only URLs on the host of
 * webapp_url. The page calls back through the "Android" JavaScript interface to start and stop
 * playback, report playback state and keep the Watch Next row current. Media buttons, audio focus
 * gain and the back key travel the other way, as events dispatched into the page by evaluated
 * script.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.TimeUnit

import si.elsaza.rtv4dandroidtv_ab.util.TvLauncherUtils
import si.elsaza.rtv4dandroidtv_ab.worker.TvMediaSynchronizer

class MainActivity : FragmentActivity() {

    /**
     * Keeps the time the activity last went to the background in private preferences, so onResume
     * can measure how long it was away.
     */
    object PreferenceHelper {
        private const val PREF_NAME = "AppPreference"
        private const val KEY_TIMESTAMP = "timestamp"

        fun saveBackgroundTimestamp(context: Context, timestamp: Long) {
            val sharedPref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putLong(KEY_TIMESTAMP, timestamp)
                apply()
            }
        }

        /**
         * Returns 0 when nothing has been saved, which makes onResume see a gap as large as the
         * current epoch time and reload.
         */
        fun getBackgroundTimestamp(context: Context): Long {
            val sharedPref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return sharedPref.getLong(KEY_TIMESTAMP, 0L)
        }
    }

    private val TAG = "MainActivity"
    private lateinit var webView: WebView
    /**
     * Set after a back key is forwarded to the page and cleared 400 ms later on the main looper;
     * while it is set, back keys get default handling.
     */
    private var isBackEventHandled = false
    private lateinit var audioManager: AudioManager
    private lateinit var mediaSession: MediaSession
    private lateinit var audioFocusRequest: AudioFocusRequest

    /**
     * Evaluated on each back press, the snippet defines the function and then calls it,
     * dispatching a keydown with key 'Backspace' and keyCode 461 on window for the page's own key
     * handling.
     */
    private val dispatchCustomBackEventJS = """
        function dispatchCustomBackEvent() {
            var backKeyEvent = new KeyboardEvent('keydown', { 'key': 'Backspace', 'keyCode': 461 });
            window.dispatchEvent(backKeyEvent);
        }
    """.trimIndent()

    /**
     * Dispatches a bare 'playEvent' CustomEvent on window; used for session play commands and for
     * audio focus gain.
     */
    private val dispatchPlayEvent = """
        function dispatchPlayEvent() {
            var playEvent = new CustomEvent('playEvent');
            window.dispatchEvent(playEvent);
        }
    """.trimIndent()

    private val dispatchPauseEvent = """
        function dispatchPauseEvent() {
            var pauseEvent = new CustomEvent('pauseEvent');
            window.dispatchEvent(pauseEvent);
        }
    """.trimIndent()

    /**
     * The WebView must exist before setupWebView, and before the session callbacks that post to
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setupWebView()
        setupTvMediaSynchronizerWorker()
        createMediaSession()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // MEDIA_URL is the extra placed in the session activity intent by signalPlaybackStart, so
        // it takes precedence over any data URI.
        val mediaUrl = if (intent.hasExtra("MEDIA_URL")) intent.getStringExtra("MEDIA_URL") else null
        if (!mediaUrl.isNullOrBlank()) {
            safeLoadUrl(webView, mediaUrl)
        } else {
            // A null data URI stringifies to "null" and yields no URL, as does a link without
            // "/program/"; otherwise the text between its first and any second occurrence is
            // appended to webapp_url.
            val url = if (intent.data.toString().contains("/media") && intent.data != null) {
                intent.data.toString().split("/program/").getOrElse(1) { "" }
            } else {
                ""
            }
            val baseUrl = baseContext.getString(R.string.webapp_url)
            // An empty result loads nothing, and the current page stays as it is.
            if (url != "") {
                safeLoadUrl(webView, baseUrl + url)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        PreferenceHelper.saveBackgroundTimestamp(this, System.currentTimeMillis())
    }

    override fun onResume() {
        super.onResume()
        val currentUrl = webView.url
        val timestamp = PreferenceHelper.getBackgroundTimestamp(this)
        val millisInBackground = (System.currentTimeMillis() - timestamp)
        // Integer milliseconds; a resource value of 30 gives 30 × 60 × 1000 = 1,800,000.
        val millisForReload = resources.getInteger(R.integer.reload_after_minutes) * 60 * 1000
        if (millisInBackground >= millisForReload) {
            if (currentUrl != null) {
                safeLoadUrl(webView, currentUrl.replace("/player", ""))
            } else {
                webView.reload()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.webChromeClient = object : WebChromeClient() {
            // Returns a blank 10×10 bitmap in place of the default poster shown before a video
            // starts.
            override fun getDefaultVideoPoster(): Bitmap {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Every navigation the page starts is cancelled by returning true and re-issued
            // through safeLoadUrl, so links to other hosts are logged and dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                safeLoadUrl(view, url)
                return true
            }

            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                // Forward the back key to the web app, ignoring repeats for a short while
                if (event?.keyCode == KeyEvent.KEYCODE_BACK && !isBackEventHandled) {
                    safeEvaluateJavascript(webView, "javascript: $dispatchCustomBackEventJS dispatchCustomBackEvent();")
                    isBackEventHandled = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        isBackEventHandled = false
                    }, 400)
                    return true
                }
                // Other keys, and back keys during the 400 ms window, go to default WebView
                // handling.
                return super.shouldOverrideKeyEvent(view, event)
            }
        }
        // Exposes JavaScriptInterface to the page as window.Android.
        webView.addJavascriptInterface(JavaScriptInterface(), "Android")
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Allows the page to start media without a user gesture; together with LOAD_NO_CACHE
        // below, every load is fetched from the network.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val mediaUrl = if (intent.hasExtra("MEDIA_URL")) intent.getStringExtra("MEDIA_URL") else null

        if (!mediaUrl.isNullOrBlank()) {
            safeLoadUrl(webView, mediaUrl)
        } else {
            val url = if (intent.data.toString().contains("program")) {
                intent.data.toString().split("/").last()
            } else {
                null
            }
            val goTo = if (url !== null) {
                "/#/home/media/$url"
            } else {
                ""
            }

            val baseUrl = baseContext.getString(R.string.webapp_url)
            safeLoadUrl(webView, baseUrl + goTo)
        }

        setContentView(webView)
    }

    private fun setupTvMediaSynchronizerWorker() {
        // Runs TvMediaSynchronizer once an hour, starting one hour after scheduling, and only
        // while a network connection is available.
        val workRequest = PeriodicWorkRequestBuilder<TvMediaSynchronizer>(1, TimeUnit.HOURS)
            .setInitialDelay(1, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager
            .getInstance(baseContext)
            .enqueue(workRequest)
    }

    /**
     * Play and pause commands from the session are posted to the WebView's thread before the
     * script is evaluated, because WebView calls must run on the UI thread. The page then reports
     * its state back through updatePlaybackState.
     */
    private fun createMediaSession() {
        // Below API 26 mediaSession is never initialized; the JavaScript interface methods and
        // onDestroy return early under the same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        mediaSession = MediaSession(baseContext, "WebViewPlaybackFragment")

        mediaSession.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                super.onPlay()
                webView.post {
                    safeEvaluateJavascript(webView,"javascript: $dispatchPlayEvent dispatchPlayEvent();")
                }
            }

            override fun onPause() {
                super.onPause()
                webView.post {
                    safeEvaluateJavascript(webView, "javascript: $dispatchPauseEvent dispatchPauseEvent();")
                }
            }
        })
    }

    /**
     * Builds a request for full audio focus and stores it, along with the AudioManager, in the
     * fields that signalPlaybackStop and onDestroy use to abandon it; each call replaces the
     * earlier request. The listener reacts only to AUDIOFOCUS_GAIN, by sending the page a
     * playEvent; losses and ducking send nothing.
     */
    private fun createAudioFocusRequest(): AudioFocusRequest? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        audioManager = baseContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    webView.post {
                        safeEvaluateJavascript(webView, "javascript: $dispatchPlayEvent dispatchPlayEvent();")
                    }
                }
            }
        }
        audioFocusRequest = AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .run {
                    setOnAudioFocusChangeListener(afChangeListener)
                    // With delayed gain accepted, a request can be granted later, and that gain
                    // reaches the listener above.
                    setAcceptsDelayedFocusGain(true)
                    setWillPauseWhenDucked(true)
                    build()
                }

        return audioFocusRequest
    }

    private fun safeLoadUrl(view: WebView?, url: String) {
        try {
            val uri = URI(url)
            val host = uri.host
            // Only URLs on the web app's own host are loaded
            val expectedHost =baseContext.getString(R.string.webapp_url).replace("http://", "").replace("https://", "").split("?")[0].split("/")[0]
            if (host == expectedHost && URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                webView.loadUrl(url)
            } else {
                Log.e(TAG, "Invalid URL")
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * A null view does nothing, and no result callback is registered.
     */
    private fun safeEvaluateJavascript(view: WebView?, script: String) {
        view?.evaluateJavascript(script, null)
    }

    /**
     * Left empty so that system back never finishes the activity; the back key reaches the page
     * through shouldOverrideKeyEvent, and the page closes the app through exitApp.
     */
    override fun onBackPressed() { }
    /**
     * Below API 26 nothing was set up, so the method returns early. Focus is abandoned only if a
     * request was ever built.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (::audioFocusRequest.isInitialized) audioManager.abandonAudioFocusRequest(audioFocusRequest)
        mediaSession.isActive = false
        mediaSession.release()
    }

    /**
     * WebView calls these methods on a background thread of its own, not on the UI thread, which
     * is why exitApp posts finish() to the UI thread.
     */
    inner class JavaScriptInterface {
        @JavascriptInterface
        fun exitApp() {
            this@MainActivity.runOnUiThread {
                this@MainActivity.finish()
            }
        }

        /**
         * Gives up audio focus and deactivates the session; the last metadata and playback state
         * are left in place.
         */
        @JavascriptInterface
        fun signalPlaybackStop() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            if (::audioFocusRequest.isInitialized) audioManager.abandonAudioFocusRequest(audioFocusRequest)
            mediaSession.isActive = false
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun signalPlaybackStart(title: String, description: String, author: String, image: String, url: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val audioManager = baseContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val audioFocusRequest = createAudioFocusRequest()
            if (audioFocusRequest !== null)
                audioManager.requestAudioFocus(audioFocusRequest)
            mediaSession.isActive = true

            val imageUrl = URL(image)
            val bitmap = imageUrl.openConnection().inputStream.use { BitmapFactory.decodeStream(it) }

            val metaDataBuilder = MediaMetadata.Builder()
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, description)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, description)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, image)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ART_URI, image)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, author)
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_URI, url)
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap)

            mediaSession.setMetadata(metaDataBuilder.build())

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // MEDIA_URL on each start. Opening the session therefore brings back the activity, and
            // both setupWebView and onNewIntent load MEDIA_URL before looking at any data URI.
            val activityIntent = Intent(this@MainActivity.baseContext, MainActivity::class.java)
            activityIntent.putExtra("MEDIA_URL", url)
            val pendingIntent = PendingIntent.getActivity(this@MainActivity.baseContext, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            mediaSession.setSessionActivity(pendingIntent)
        }

        @JavascriptInterface
        fun updatePlaybackState(isPlaying: Boolean, position: Long, duration: Long) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // While paused, the position is reported as unknown. Only play/pause is advertised, at
            // a speed of 1.0.
            val pos = if (!isPlaying) PlaybackState.PLAYBACK_POSITION_UNKNOWN else position
            PlaybackState
                        .Builder()
                        .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                        .setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, pos, 1.0f)
                        .build()
                .also { mediaSession.setPlaybackState(it) }
        }

        @JavascriptInterface
        fun signalContinueWatching(id: String, title: String, description: String, image: String, timestamp: Long, position: Int, duration: Int, url:String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val posterArtUri = Uri.parse(image)

            val hostName = baseContext.getString(R.string.host_name)
            val intentUri =  Uri.parse("https://$hostName/program/$url")
            val existingProgram = TvLauncherUtils.getWatchNextPrograms(baseContext)
                .find { program -> program.internalProviderId == id }
            val idDecoded = ByteBuffer.wrap(Base64.getDecoder().decode(id)).getLong()
            val newProgram = WatchNextProgram.Builder()
                .setType(TvContractCompat.WatchNextPrograms.TYPE_MOVIE)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(timestamp)
                .setTitle(title)
                .setDescription(description)
                .setPosterArtUri(posterArtUri)
                .setIntentUri(intentUri)
                .setContentId(id)
                .setId(idDecoded)
                .setInternalProviderId(id)
                .setLastPlaybackPositionMillis(position)
                .setDurationMillis(duration)
                .build()
            // An existing entry is updated while more than a minute remains and removed otherwise.
            // For example, with a duration of 3,600,000 and a position of 3,560,000, the check
            // 3,560,000 < 3,540,000 fails and the entry is removed.
            if (existingProgram != null) {
                val oneMinute = 60 * 1000
                if (position < duration - oneMinute) {
                    PreviewChannelHelper(baseContext)
                        .updateWatchNextProgram(newProgram, existingProgram.id)
                    Log.d(TAG, "Updated program in watch next row: $newProgram")
                } else {
                    // Both deletePreviewProgram and a direct delete on the Watch Next URI are
                    // issued; the logged count comes only from the second.
                    PreviewChannelHelper(baseContext).deletePreviewProgram(existingProgram.id)
                    val resolver = baseContext.contentResolver
                    val uri = TvContractCompat.buildWatchNextProgramUri(existingProgram.id)
                    val deleted = resolver.delete(uri, null, null)
                    if (deleted == 1) {
                        Log.d(TAG, "Content successfully removed from watch next")
                    } else {
                        Log.e(TAG, "Content failed to be removed from watch next (delete count $deleted)")
                    }
                }
            } else {
                try {
                    val oneMinute = 1 * 60 * 1000
                    val twoMinutes = 2 * 60 * 1000
                    val percentageWatched = position / duration.toDouble()
                    // A new entry needs more than two minutes watched or more than 3 %, plus over
                    // a minute left. For a 1,800,000 ms duration at position 60,000, 60,000 /
                    // 1,800,000 ≈ 0.033 passes. A zero duration gives NaN or Infinity and a
                    // negative limit, so nothing is published.
                    val shouldRecommend = (position > twoMinutes || percentageWatched > 0.03) && position < duration - oneMinute
                    if (shouldRecommend) {
                        PreviewChannelHelper(baseContext).publishWatchNextProgram(newProgram)
                        Log.d(TAG, "Added program to watch next row: $newProgram")
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Unable to add program to watch next row")
                }
            }
        }
    }
}
