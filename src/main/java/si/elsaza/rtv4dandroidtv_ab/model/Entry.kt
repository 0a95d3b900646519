/*
 * Holds one JSON entry: its id, title, summary and the media groups under media_group;
 * unrecognized JSON properties are skipped instead of failing deserialization.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Entry(
    @JsonProperty("id") val id: String,
    @JsonProperty("title") val title: String,
    @JsonProperty("summary") val summary: String,
    @JsonProperty("media_group") val mediaGroup: List<MediaGroup>
)
