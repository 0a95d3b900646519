package si.elsaza.rtv4dandroidtv_ab.model

import android.net.Uri

/**
 * One feed item as stored and shown as a home-screen program; type, format and ui_region are
 * optional.
 */
data class TvMediaMetadata(
        val id: String,
        val collectionId: String,
        val title: String,
        val logo: Uri,
        val studio: String,
        val type: String?,
        val format: String?,
        val ui_region: String?,
        val description: String,
        val preview_uri: Uri?)
