/*
 * Top wrapper read from JSON whose response property holds a ShelvesResponse; unknown properties
 * are ignored and nulls omitted on writing.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Shelves(
    @JsonProperty("response") val response: ShelvesResponse
)
