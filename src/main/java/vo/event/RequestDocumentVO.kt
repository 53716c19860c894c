/*
 * Names a document and an assignee, plus default component values that are empty unless supplied.
 */
package vo.event

import java.io.Serializable
import java.util.ArrayList

data class RequestDocumentVO(
	val documentId: String,
	val assigneeId: String,
	var default: List<RequestComponentVO> = ArrayList()
): Serializable
