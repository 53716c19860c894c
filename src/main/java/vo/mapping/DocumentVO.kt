/*
 * Describes one mapped document, where hyphenated JSON keys name the components that supply its
 * title, content and event time, plus a nested alert.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * The default entries sit in a LinkedHashMap, so they keep their insertion order.
 */
data class DocumentVO(
        @JsonProperty("document-id")
        val documentId: String,
        @JsonProperty("assignee-id")
        val assigneeId: String,
        @JsonProperty("title-component-id")
        val titleComponentId: String,
        @JsonProperty("content-component-id")
        val contentComponentId: String,
        @JsonProperty("evttime-component-id")
        val evtTimeComponentId: String,
        val alert: AlertVO,
        val `default`: LinkedHashMap<String, Any>
) : Serializable
