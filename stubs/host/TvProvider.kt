// Stand-in for the system's TV provider (authority android.media.tv, android.media.tv.TvContract), which Robolectric lacks:
// channels, preview programs and Watch Next programs held in memory; channel logos are files in the cache folder.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File

class TvProvider : ContentProvider() {
    private val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    /** channel, preview_program or watch_next_program, from the URI's first segment. */
    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { sortedMapOf() }

    /** The row the URI names, or all rows of its table (those of one channel with ?channel=). */
    private fun rows(uri: Uri): List<ContentValues> {
        val id = uri.pathSegments.getOrNull(1)?.toLong()
        val channel = uri.getQueryParameter("channel")
        return table(uri).filter { (rowId, row) ->
            (id == null || rowId == id) && (channel == null || row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel)
        }.values.toList()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val id = row.getAsLong(BaseColumns._ID) ?: nextId++
        row.put(BaseColumns._ID, id)
        table(uri)[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        rows(uri).let { rows ->
            val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
            MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        rows(uri).onEach { it.putAll(values) }.size

    /** Deleting a channel deletes its programs too. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = rows(uri).onEach { row ->
        val id = row.getAsLong(BaseColumns._ID)
        table(uri).remove(id)
        if (uri.pathSegments[0] == "channel") table(TvContract.PreviewPrograms.CONTENT_URI).values
            .removeAll { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id }
    }.size

    override fun getType(uri: Uri): String? = null

    /** channel/<id>/logo */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, uri.pathSegments.joinToString("_")), ParcelFileDescriptor.parseMode(mode))
}
