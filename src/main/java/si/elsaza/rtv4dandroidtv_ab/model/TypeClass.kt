package si.elsaza.rtv4dandroidtv_ab.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The shelf's "type" object; its fields are not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TypeClass
