package si.elsaza.rtv4dandroidtv_ab.model

import android.net.Uri

/**
 * A feed collection, published as one home-screen channel; uri is the channel's logo.
 */
data class TvMediaCollection(
        val id: String,
        val title: String,
        val description: String,
        val uri: Uri)
