package vo.config

import java.io.Serializable

/**
 * Root of configuration.yml: the database connections and the options.
 */
data class ConfigVO(
    val connections: List<ConnectionVO>,
    val options: OptionsVO
) : Serializable
