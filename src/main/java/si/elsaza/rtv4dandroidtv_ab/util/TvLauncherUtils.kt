/*
 * Publishes the app's collections as preview channels and their items as preview programs through
 * the TV provider's content resolver, and reads back Watch Next rows. Every lookup goes through
 * findIds. It scans all rows under a URI and keeps those whose internal provider id equals the
 * app's own item or collection id, so no provider row ids need to be stored. upsertChannel first
 * inserts or updates the channel, then copies the logo, then upserts each program under that
 * channel id. The remove methods delete every matching row.
 */
package si.elsaza.rtv4dandroidtv_ab.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log

import androidx.tvprovider.media.tv.WatchNextProgram

import si.elsaza.rtv4dandroidtv_ab.R
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaCollection
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaMetadata

/**
 * The app's channels, programs and Watch Next programs on the TV home screen. Rows are matched to
 * the app's items by their internal provider id.
 */
object TvLauncherUtils {
    private val TAG = TvLauncherUtils::class.java.simpleName

    /** An android.resource URI of a resource, as the launcher reads a channel logo. */
    fun resourceUri(resources: Resources, id: Int): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(resources.getResourcePackageName(id))
        .appendPath(resources.getResourceTypeName(id))
        .appendPath(resources.getResourceEntryName(id))
        .build()

    /**
     * Maps every Watch Next row to a WatchNextProgram. A null cursor from the resolver gives an
     * empty list, and use closes the cursor once the sequence is drained.
     */
    fun getWatchNextPrograms(context: Context): List<WatchNextProgram> =
        context.contentResolver.query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) WatchNextProgram.fromCursor(cursor) else null }.toList()
        } ?: emptyList()

    /** Ids of the rows under [uri] whose internal provider id is [internalId]. */
    private fun findIds(resolver: ContentResolver, uri: Uri, internalId: String): List<Long> {
        // Column 0 is the row id and column 1 the internal provider id, and filter and map read by
        // these positions. Both the channels and preview programs tables name this column
        // internal_provider_id, so the same projection serves both URIs.
        val projection = arrayOf(BaseColumns._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        // The match is made here in Kotlin rather than in a selection, so every row under uri is
        // read. The sequence is lazy: each row is filtered and mapped before the next moveToNext.
        // A null cursor gives an empty list.
        return resolver.query(uri, projection, null, null, null)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .filter { it.getString(1) == internalId }
                .map { it.getLong(0) }
                .toList()
        } ?: emptyList()
    }

    /** Removes the home-screen program of [metadata]. */
    fun removeProgram(context: Context, metadata: TvMediaMetadata) {
        val resolver = context.contentResolver
        // Deletes every match, so duplicate programs for one item all go. When nothing matches,
        // nothing happens.
        findIds(resolver, TvContract.PreviewPrograms.CONTENT_URI, metadata.id).forEach {
            resolver.delete(TvContract.buildPreviewProgramUri(it), null, null)
            Log.d(TAG, "Removed program $it of item ${metadata.id}")
        }
    }

    /** Removes the channel of [collection]. */
    fun removeChannel(context: Context, collection: TvMediaCollection) {
        val resolver = context.contentResolver
        // Deletes every channel carrying the collection id. The provider is left to decide what
        // happens to that channel's programs.
        findIds(resolver, TvContract.Channels.CONTENT_URI, collection.id).forEach {
            resolver.delete(TvContract.buildChannelUri(it), null, null)
            Log.d(TAG, "Removed channel $it of collection ${collection.id}")
        }
    }

    /**
     * Publishes the channel of [collection], or updates the one already published, and adds or
     * updates one program per item. Returns the channel id.
     */
    fun upsertChannel(context: Context, collection: TvMediaCollection, items: List<TvMediaMetadata>): Long {
        val resolver = context.contentResolver
        // The channel's app link opens the package's Leanback launch activity. The !! throws if
        // the package declares none.
        val appLink = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)!!
        val channel = ContentValues().apply {
            // TYPE_PREVIEW makes the channel a home-screen row of preview programs.
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, collection.title)
            put(TvContract.Channels.COLUMN_DESCRIPTION, collection.description)
            put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLink.toUri(Intent.URI_INTENT_SCHEME))
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, collection.id)
        }
        // An existing channel with this collection id is updated in place, so repeated calls keep
        // one channel. Only a newly inserted channel is requested browsable and logged. The
        // insert's !! throws if the provider returns no URI.
        val channelId = findIds(resolver, TvContract.Channels.CONTENT_URI, collection.id).firstOrNull()
            ?.also { resolver.update(TvContract.buildChannelUri(it), channel, null, null) }
            ?: ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel)!!).also {
                TvContract.requestChannelBrowsable(context, it)
                Log.d(TAG, "Published channel $it for collection ${collection.id}")
            }
        // The logo is rewritten on every call, updates included, by streaming the bytes at
        // collection.uri into the channel's logo URI. If either stream comes back null, the logo
        // is left as it was.
        resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { logo ->
            resolver.openInputStream(collection.uri)?.use { it.copyTo(logo) }
        }

        val hostName = context.getString(R.string.host_name)
        // Programs are matched only under this channel, so the same item id in another channel
        // gets its own program here.
        val programsUri = TvContract.buildPreviewProgramsUriForChannel(channelId)
        items.forEach { item ->
            val program = ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, item.title)
                put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, item.description)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, item.logo.toString())
                put(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, item.preview_uri?.toString())
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, "https://$hostName/program/${item.id}")
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, item.id)
            }
            // The program is updated if this channel already has one for the item, otherwise
            // inserted. Programs whose items are missing from items are not touched here.
            findIds(resolver, programsUri, item.id).firstOrNull()
                ?.let { resolver.update(TvContract.buildPreviewProgramUri(it), program, null, null) }
                ?: resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program)
        }
        return channelId
    }
}
