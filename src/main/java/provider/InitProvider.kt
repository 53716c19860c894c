/*
 * Loads start-up settings from two files through helpers inherited from UtilProvider.
 * getConfiguration reads the YAML config into a map and converts its connections and options
 * sections with a lenient Jackson mapper. It then decrypts each connection's username and password
 * in place before returning. getMapping reads the mapping file straight into a MappingVO with the
 * same mapper. A missing or malformed connections or options section raises
 * ExceptionInInitializerError, so bad configuration stops start-up instead of yielding a partial
 * ConfigVO.
 */
package provider

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import constants.Constants
import org.slf4j.LoggerFactory
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.config.OptionsVO
import vo.mapping.MappingVO

/** Configuration Info & Mapping Info init */
class InitProvider : UtilProvider() {

    private val logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * KotlinModule lets Jackson build Kotlin classes through their constructors, and
     * JavaTimeModule handles java.time types. Unknown properties are ignored, so extra keys in
     * either file do not fail parsing.
     */
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule()).also {
        it.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    /** ConfigVO init */
    fun getConfiguration(): ConfigVO {
        logger.info("Get [ConfigVO]")
        val ymlFile = super.getReadFile(Constants.CONFIG_FILE)
        val ymlMap = super.getYmlFileToMap(ymlFile)
        val configVO = ConfigVO(connections = getConnections(ymlMap), getOptions(ymlMap))
        // Decryption has to follow conversion because the file holds encrypted credentials and the
        // VOs are changed in place. The returned object is the same instance that was passed in.
        val decodeConfig =  decryptConfigVO(configVO)

        if(logger.isDebugEnabled){
            decodeConfig.connections.forEach {
                logger.debug("Connection: $it")
            }
            logger.debug("Options: ${decodeConfig.options}")
        }

        return decodeConfig
    }

    /** Mapping init */
    fun getMapping(): MappingVO {
        logger.info("Get [MappingVO]")
        val mappingFile = super.getReadFile(Constants.MAPPING_FILE)
        val mappingVO = mapper.readValue(mappingFile, object : TypeReference<MappingVO>() {})

        if(logger.isDebugEnabled) logger.debug("$mappingVO")

        return mappingVO
    }

    /** configuration file encypted -> decrypted */
    private fun decryptConfigVO(configVO: ConfigVO): ConfigVO {
        configVO.connections.forEach { connection ->
            connection.username = super.getDecrypt(connection.username)
            connection.password = super.getDecrypt(connection.password)
        }
        return configVO
    }

    /** [connections] init */
    private fun getConnections(ymlMap: MutableMap<String, Any>): List<ConnectionVO> {
        logger.debug("Converter Map[connections]")
        val list = arrayListOf<ConnectionVO>()
        try{
            list.addAll(mapper.convertValue(ymlMap["connections"], object : TypeReference<List<ConnectionVO>>() {}))
        }catch (e: Exception){
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            // Rethrown as an Error rather than an Exception, so callers that catch Exception will
            // not absorb a configuration failure.
            throw ExceptionInInitializerError(Constants.ERROR.FAILED_GET_CONNECTION.msg)
        }
        return list
    }

    /** [options] init */
    private fun getOptions(ymlMap: MutableMap<String, Any>): OptionsVO {
        val optionVO: OptionsVO
        try{
            optionVO = mapper.convertValue(ymlMap["options"], object : TypeReference<OptionsVO>() {})
        }catch (e: Exception){
            logger.error(Constants.ERROR.FAILED_GET_OPTIONS.msg)
            throw ExceptionInInitializerError(Constants.ERROR.FAILED_GET_OPTIONS.msg)
        }
        return optionVO
    }

}
