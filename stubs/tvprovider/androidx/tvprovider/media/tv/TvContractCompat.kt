// Stand-in for androidx.tvprovider (no registry here serves it): only the members the app calls, over android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {
    object WatchNextPrograms {
        const val TYPE_MOVIE = TvContract.WatchNextPrograms.TYPE_MOVIE
        const val WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
    }

    fun buildWatchNextProgramUri(watchNextProgramId: Long): Uri = TvContract.buildWatchNextProgramUri(watchNextProgramId)
}
