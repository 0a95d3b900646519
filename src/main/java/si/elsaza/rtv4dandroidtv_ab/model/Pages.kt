/*
 * Top wrapper read from JSON, whose response property carries the PagesResponse shelf list.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Pages(
    @JsonProperty("response") val response: PagesResponse
)
