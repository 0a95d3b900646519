/*
 * Pairs a type string with the media_item list; each Entry holds several, and unknown JSON
 * properties are ignored.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class MediaGroup(
    @JsonProperty("type") val type: String,
    @JsonProperty("media_item") val mediaItem: List<MediaItem>
)
