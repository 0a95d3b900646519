/*
 * One shelf reduced to its link string; every other JSON property is ignored.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Shelf(
    @JsonProperty("link") val link: String
)
