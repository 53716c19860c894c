/*
 * Wraps a single DocumentVO as the top level of a mapping.
 */
package vo.mapping

import java.io.Serializable

data class MappingVO(
        val document: DocumentVO
) : Serializable
