/*
 * Pairs a value with the component id read from the JSON key component-id.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class TitleVO(
        @JsonProperty("component-id")
        val componentId: String,
        val value: String
) : Serializable
