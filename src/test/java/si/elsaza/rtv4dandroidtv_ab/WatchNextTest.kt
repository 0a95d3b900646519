/*
 * Checks when MainActivity's JavaScript bridge puts a film into the TV provider's Watch Next
 * table. Each test calls signalContinueWatching on the interface registered as "Android", then
 * reads the table back through the ContentResolver, covering insert, update, removal and malformed
 * ids.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.media.tv.TvContract.WatchNextPrograms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WatchNextTest {
    private lateinit var page: MainActivity.JavaScriptInterface

    @Before
    fun launch() {
        Start.host(File("stubs/host/feed.json"))
        page = shadowOf(Start.webView(Start.launch().get())).getJavascriptInterface("Android") as MainActivity.JavaScriptInterface
    }

    /**
     * Base64 of the 8 big-endian bytes of n, the id form the bridge accepts;
     * malformedIdPublishesNothing shows that other forms fail.
     */
    private fun id(n: Long) = Base64.getEncoder().encodeToString(ByteBuffer.allocate(8).putLong(n).array())

    private fun watch(id: String, position: Int, duration: Int) =
        page.signalContinueWatching(id, "Film", "About", "https://tv.example.org/art.png", 1_000L, position, duration, "e7")

    /** Rows of the TV provider's Watch Next table: internal provider id to (position, intent). */
    private fun row(): Map<String, Pair<Int, String>> =
        RuntimeEnvironment.getApplication().contentResolver.query(WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use {
            // Walks the cursor to its end; rows sharing an internal provider id would collapse
            // into one map entry.
            generateSequence { if (it.moveToNext()) it else null }.associate { c ->
                c.getString(c.getColumnIndex(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID)) to
                    (c.getInt(c.getColumnIndex(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS)) to
                        c.getString(c.getColumnIndex(WatchNextPrograms.COLUMN_INTENT_URI)))
            }
        }

    @Test
    fun publishUpdateRemove() {
        watch(id(7), 150_000, 3_600_000)
        assertEquals(mapOf(id(7) to (150_000 to "https://tv.example.org/program/e7")), row())
        // 3_600_000 − 3_539_999 leaves 60_001 ms, just over a minute, so the same row is updated
        // rather than removed.
        watch(id(7), 3_539_999, 3_600_000)
        assertEquals(mapOf(id(7) to (3_539_999 to "https://tv.example.org/program/e7")), row())
        // Exactly 60_000 ms left counts as the last minute and deletes the row.
        watch(id(7), 3_540_000, 3_600_000)
        assertEquals(emptyMap<String, Pair<Int, String>>(), row())
    }

    @Test
    fun publishOnlyPastTwoMinutesOrThreePercentAndNotInTheLastMinute() {
        // 100_000 ms is under both two minutes and 3% of an hour (108_000 ms).
        watch(id(1), 100_000, 3_600_000)
        // Past two minutes, but only 50_000 ms before the end.
        watch(id(2), 130_000, 180_000)
        // 10_000 ms would pass 3% of 0, so a zero duration must be refused on its own.
        watch(id(3), 10_000, 0)
        assertEquals(emptySet<String>(), row().keys)
        // Under two minutes but above 3% of an hour (108_000 ms).
        watch(id(4), 110_000, 3_600_000)
        // Under 3% (3_000_000 ms) but past 120_000 ms.
        watch(id(5), 121_000, 100_000_000)
        assertEquals(setOf(id(4), id(5)), row().keys)
    }

    @Test
    fun malformedIdPublishesNothing() {
        // Base64 that decodes to too few bytes underflows, and text that is not Base64 is rejected
        // by the decoder; neither may leave a row.
        assertThrows(java.nio.BufferUnderflowException::class.java) { watch("AAAA", 150_000, 3_600_000) }
        assertThrows(IllegalArgumentException::class.java) { watch("not base64!", 150_000, 3_600_000) }
        assertEquals(emptySet<String>(), row().keys)
    }
}
