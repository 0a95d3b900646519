// Stand-in for androidx.tvprovider (no registry here serves it): a Watch Next program as the TV provider's row values.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri
import android.provider.BaseColumns

class WatchNextProgram private constructor(private val values: ContentValues) {

    val id: Long get() = values.getAsLong(BaseColumns._ID) ?: -1L

    val internalProviderId: String? get() = values.getAsString(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID)

    fun toContentValues() = ContentValues(values)

    override fun toString() = "WatchNextProgram($values)"

    class Builder {
        private val values = ContentValues()

        /**
         * Stores every value as its string, so ints and longs come back from toContentValues as
         * strings, unlike androidx, whose builder puts them as Integer and Long.
         */
        private fun set(column: String, value: Any?) = apply { values.put(column, value?.toString()) }

        fun setId(id: Long) = set(BaseColumns._ID, id)
        fun setType(type: Int) = set(WatchNextPrograms.COLUMN_TYPE, type)
        fun setWatchNextType(type: Int) = set(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type)
        fun setLastEngagementTimeUtcMillis(time: Long) = set(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time)
        fun setTitle(title: String?) = set(WatchNextPrograms.COLUMN_TITLE, title)
        fun setDescription(description: String?) = set(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description)
        fun setPosterArtUri(uri: Uri?) = set(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri)
        fun setIntentUri(uri: Uri?) = set(WatchNextPrograms.COLUMN_INTENT_URI, uri)
        fun setContentId(contentId: String?) = set(WatchNextPrograms.COLUMN_CONTENT_ID, contentId)
        fun setInternalProviderId(id: String?) = set(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id)
        fun setLastPlaybackPositionMillis(position: Int) = set(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, position)
        fun setDurationMillis(duration: Int) = set(WatchNextPrograms.COLUMN_DURATION_MILLIS, duration)
        fun build() = WatchNextProgram(ContentValues(values))
    }

    companion object {
        @JvmStatic
        fun fromCursor(cursor: Cursor) = WatchNextProgram(ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) })
    }
}
