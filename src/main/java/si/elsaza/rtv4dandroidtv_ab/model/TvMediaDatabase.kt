/*
 * Stores feed items and collections in two SQLite tables and hands out DAO objects over them.
 * metadata() and collections() each build a new anonymous DAO. Its insert turns every item into
 * ContentValues and passes them to replace, its delete goes to remove by id, and its reads go
 * through query with a row mapper. Every DAO goes through the one helper that getInstance keeps,
 * so all reads and writes reach the same database file. The column order in onCreate is what the
 * row mappers read by position, so the two must change together.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * The synchronizer's store of feed items and collections, kept between runs; Uris are stored as
 * text.
 */
class TvMediaDatabase private constructor(private val context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Column order matters: query selects every column with a null projection, and
        // readMetadata reads them by index 0 to 9 in exactly this order.
        db.execSQL("CREATE TABLE metadata (id TEXT PRIMARY KEY, collection_id TEXT NOT NULL, title TEXT NOT NULL, " +
                "logo TEXT NOT NULL, studio TEXT NOT NULL, type TEXT, format TEXT, ui_region TEXT, " +
                "description TEXT NOT NULL, preview_uri TEXT)")
        // collections().findAll reads id, title, description and uri by positions 0 to 3 in this
        // order.
        db.execSQL("CREATE TABLE collections (id TEXT PRIMARY KEY, title TEXT NOT NULL, description TEXT NOT NULL, uri TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun metadata(): TvMediaMetadataDAO = object : TvMediaMetadataDAO {
        override fun insert(vararg item: TvMediaMetadata) = replace("metadata", item.map {
            ContentValues().apply {
                put("id", it.id)
                put("collection_id", it.collectionId)
                put("title", it.title)
                // Uris go in as text and come back through Uri.parse. A null preview_uri is stored
                // as SQL NULL, and readMetadata turns a NULL column back into a null Uri.
                put("logo", it.logo.toString())
                put("studio", it.studio)
                put("type", it.type)
                put("format", it.format)
                put("ui_region", it.ui_region)
                put("description", it.description)
                put("preview_uri", it.preview_uri?.toString())
            }
        })

        override fun delete(item: TvMediaMetadata) = remove("metadata", item.id)

        // A null selection with null args returns every row.
        override fun findAll() = query("metadata", null, null, ::readMetadata)

        override fun findByCollection(collectionId: String) =
                query("metadata", "collection_id = ?", arrayOf(collectionId), ::readMetadata)
    }

    fun collections(): TvMediaCollectionDAO = object : TvMediaCollectionDAO {
        override fun insert(vararg item: TvMediaCollection) = replace("collections", item.map {
            ContentValues().apply {
                put("id", it.id)
                put("title", it.title)
                put("description", it.description)
                put("uri", it.uri.toString())
            }
        })

        override fun delete(item: TvMediaCollection) = remove("collections", item.id)

        override fun findAll() = query("collections", null, null) {
            TvMediaCollection(it.getString(0), it.getString(1), it.getString(2), Uri.parse(it.getString(3)))
        }
    }

    /**
     * All rows are written in one transaction. If any insert throws, endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back. CONFLICT_REPLACE drops a row
     * with the same primary key id before inserting, which gives the DAOs their replace-by-id
     * rule. An empty list commits an empty transaction.
     */
    private fun replace(table: String, rows: List<ContentValues>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            rows.forEach { db.insertWithOnConflict(table, null, it, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun remove(table: String, id: String) {
        writableDatabase.delete(table, "id = ?", arrayOf(id))
    }

    /**
     * The null projection returns every column in table order, which the read lambdas depend on.
     * generateSequence stops at the first null, so read must not return null. use closes the
     * cursor after toList has drained it.
     */
    private fun <T> query(table: String, selection: String?, args: Array<String>?, read: (Cursor) -> T): List<T> =
            readableDatabase.query(table, null, selection, args, null, null, null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
            }

    private fun readMetadata(cursor: Cursor) = TvMediaMetadata(
            cursor.getString(0),
            collectionId = cursor.getString(1),
            title = cursor.getString(2),
            logo = Uri.parse(cursor.getString(3)),
            studio = cursor.getString(4),
            type = cursor.getString(5),
            format = cursor.getString(6),
            ui_region = cursor.getString(7),
            description = cursor.getString(8),
            preview_uri = cursor.getString(9)?.let { Uri.parse(it) })

    companion object {
        private const val DATABASE_NAME = "tv_media.db"

        // Writes happen only inside the Synchronized getInstance. @Volatile makes the latest
        // helper visible to other threads. getInstance returns the stored helper only when it was
        // built for the same application context; otherwise a new helper replaces it.
        @Volatile private var instance: TvMediaDatabase? = null

        /** One database for the application; a new application context gets its own. */
        @Synchronized
        fun getInstance(context: Context): TvMediaDatabase = instance
                ?.takeIf { it.context == context.applicationContext }
                ?: TvMediaDatabase(context.applicationContext).also { instance = it }
    }
}
