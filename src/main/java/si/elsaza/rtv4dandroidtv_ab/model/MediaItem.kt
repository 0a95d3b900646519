/*
 * Innermost level under MediaGroup: a key with its src string; other properties in the JSON object
 * are ignored when reading.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class MediaItem(
    @JsonProperty("key") val key: String,
    @JsonProperty("src") val src: String
)
