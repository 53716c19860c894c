/*
 * Holds the program's fixed values: resource file names, a default timeout in seconds, the
 * starting event id and the authorization header name. Enums wrap string values for error
 * messages, query keys, encryptor settings, reserved words, document component names and
 * connection names.
 */
package constants

object Constants {
    const val CONFIG_FILE = "configuration.yml"
    const val MAPPING_FILE = "mappingJson.json"
    const val QUERY_FILE = "eventQuery.xml"
    const val DEFAULT_TIMEOUT_SEC = 10
    const val FIRST_EVENT_ID: Long = 0
    const val API_TOKEN_KEY = "Authorization"

    /**
     * DocumentService logs FAILED_API_DOCUMENT's message when the document post fails.
     */
    enum class ERROR(val msg: String) {
        CONFIG_FILE_NOT_FOUND("Configuration file does not exist"),
        FAILED_GET_CONNECTION("Failed to get connection"),
        FAILED_GET_OPTIONS("Failed to get options"),
        FAILED_CLOSE_CONNECTION("Failed to close connection"),
        FAILED_EVENT_SAVE("Failed to EVENT save"),
        NOT_FOUND_QUERY("Query does not exist"),
        FAILED_API_DOCUMENT("Failed to Api Document Call")
    }

    enum class DocumentQuery(val value: String) {

    }

    enum class EMSQuery(val value: String) {
        GET_EVENT_FIRST_LIST("get.event.first.list"),
        GET_EVENT_LIST("get.event.list")
    }

    enum class IFQuery(val value: String) {
        GET_IF_EVENT_ID("get.if.event.id"),
        IF_EVENT_INSERT("if.event.insert")
    }

    enum class Encryptor(val value: String) {
        ALGORITHM ("PBEWithMD5AndDES"),
        KEY ("<ENCRYPTOR_KEY>")
    }

    /**
     * DocumentService swaps a mapping default equal to NOW's value for the current UTC time.
     */
    enum class ReservedWord(val value: String) {
        NOW("now()")
    }

    /**
     * These values are only keys into the component-id map built in DocumentService.createDocument
     * and are never sent themselves.
     */
    enum class Component(val value: String) {
        TITLE("title"),
        CONTENT("content"),
        EVT_TIME("evtTime"),
        LEVEL("level"),
        URGENCY("urgency")
    }

    enum class Connection(val value: String) {
        ITSM("itsm"),
        EMS("ems")
    }
}
