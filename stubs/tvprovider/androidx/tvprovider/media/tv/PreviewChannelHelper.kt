// Stand-in for androidx.tvprovider (no registry here serves it): writes programs to the TV provider through the ContentResolver.
package androidx.tvprovider.media.tv

import android.content.ContentUris
import android.content.Context
import android.media.tv.TvContract

class PreviewChannelHelper(context: Context) {
    private val resolver = context.contentResolver

    /** Returns the new program's id; the provider's refusal (no row) is an IllegalArgumentException. */
    fun publishWatchNextProgram(program: WatchNextProgram): Long {
        val uri = resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, program.toContentValues())
            ?: throw IllegalArgumentException("Watch Next program not inserted: $program")
        return ContentUris.parseId(uri)
    }

    fun updateWatchNextProgram(program: WatchNextProgram, programId: Long) {
        resolver.update(TvContract.buildWatchNextProgramUri(programId), program.toContentValues(), null, null)
    }

    fun deletePreviewProgram(programId: Long) {
        resolver.delete(TvContract.buildPreviewProgramUri(programId), null, null)
    }
}
