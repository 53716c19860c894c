package vo.config

import java.io.Serializable

/**
 * One entry of the "connections" list, picked by id; username and password are read encrypted and
 * replaced by their decrypted values.
 */
data class ConnectionVO(
    val id: String,
    val host: String,
    val port: Int,
    val database: String,
    var username: String,
    var password: String
) : Serializable
