/*
 * Holds the two component ids that hyphenated JSON keys assign to an alert's level and urgency.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class AlertVO(
        @JsonProperty("level-component-id")
        val levelComponentId: String,
        @JsonProperty("urgency-component-id")
        val urgencyComponentId: String) : Serializable
