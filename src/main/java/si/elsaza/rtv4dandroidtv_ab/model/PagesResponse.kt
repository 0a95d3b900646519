/*
 * Holds the shelves array from a pages response; unknown JSON properties are skipped.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class PagesResponse(
    @JsonProperty("shelves") val shelves: List<Shelf>
)
