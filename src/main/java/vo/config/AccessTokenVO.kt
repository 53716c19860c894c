/*
 * Holds a token URL and credentials; userId binds to the key user-id.
 */
package vo.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class AccessTokenVO(
    val url: String = "",
    @JsonProperty("user-id")
    val userId: String = "",
    val password: String = ""
) : Serializable
