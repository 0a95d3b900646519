/*
 * Carries the id, type, title and entry list of a shelves response; the entries lead down through
 * Entry and MediaGroup to MediaItem src strings.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ShelvesResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("type") val type: TypeClass,
    @JsonProperty("title") val title: String,
    @JsonProperty("entry") val entry: List<Entry>
)
