/*
 * Gathers stateless helpers: throwable-to-text, opening a file that must exist,
 * YAML-to-ordered-map parsing, password-based string encryption and decryption, and timestamp
 * conversion to UTC text. Methods share only the logger, so they can be called in any order;
 * getReadFile's result feeds getYmlFileToMap.
 */
package provider

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import constants.Constants
import java.io.File
import java.io.FileNotFoundException
import java.sql.Timestamp
import java.time.ZoneId
import java.time.ZoneOffset
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.config.ConfigVO

open class UtilProvider {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Formats a throwable and its stack trace as text.
     */
    fun printStackTraceToString(throwable: Throwable): String? {
        // Mirrors the printStackTrace layout, one tab-indented "at" line per frame, but omits
        // causes; if building fails, only toString is returned.
        val sb = StringBuffer()
        try {
            sb.append(throwable.toString())
            sb.append("\n")
            val element = throwable.stackTrace
            for (idx in element.indices) {
                sb.append("\tat ")
                sb.append(element[idx].toString())
                sb.append("\n")
            }
        } catch (ex: Exception) {
            return throwable.toString()
        }
        return sb.toString()
    }

    fun getReadFile(fileName: String): File {
        logger.debug("Read [${fileName}] file")
        val file: File = File(fileName)
        // A missing file fails fast with the config-not-found message, whatever file was asked
        // for.
        if(!file.exists()) {
            logger.error(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
            throw FileNotFoundException(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
        }

        return file
    }

    fun getYmlFileToMap(configFile: File): LinkedHashMap<String, Any> {
        logger.debug("Converter [${configFile.name}] file to Map")
        val ymlMapper = ObjectMapper(YAMLFactory())
        ymlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)

        // The anonymous TypeReference keeps the generic type, and LinkedHashMap keeps the YAML key
        // order.
        return ymlMapper.readValue(configFile, object : TypeReference<LinkedHashMap<String, Any>>() {})
    }

    fun getDecrypt(encryptStr: String): String {
        // Both crypto methods build identical encryptors, so getEncrypt output decrypts only with
        // these same constants.
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
        encryptor.setPassword(Constants.Encryptor.KEY.value)

        return encryptor.decrypt(encryptStr)
    }

    fun getEncrypt(str: String): String {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
        encryptor.setPassword(Constants.Encryptor.KEY.value)

        return encryptor.encrypt(str)
    }

    fun reformedDateTime(config: ConfigVO, dateTime: Timestamp): String {
        val timeStampToLocalDateTime = dateTime.toLocalDateTime()
        // Reads the wall time as config.options.timezone, then shifts it to UTC: in a UTC+9 zone,
        // 09:00 becomes 00:00, printed in ISO form without an offset.
        val zonedDateTime = timeStampToLocalDateTime.atZone(ZoneId.of(config.options.timezone))
        return zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().toString()
    }
}
