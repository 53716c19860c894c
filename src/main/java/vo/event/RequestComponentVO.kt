/*
 * Pairs a component id with its string value, both defaulting to empty.
 */
package vo.event

import java.io.Serializable

data class RequestComponentVO(
	var componentId: String = "",
	var value: String = ""
): Serializable
