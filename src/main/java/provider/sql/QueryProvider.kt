/*
 * Loads named SQL statements from the query XML once, at construction, and hands them out by id,
 * optionally filling placeholders. The init block fills queryMap, which every getter reads; when
 * parsing fails the error is only logged, so the map stays empty or partial and later lookups
 * throw. Placeholders are plain text substitutions: ?? takes a single number and ? takes a quoted
 * list.
 */
package provider.sql

import constants.Constants
import javax.xml.parsers.DocumentBuilderFactory
import org.slf4j.LoggerFactory
import org.w3c.dom.Element

class QueryProvider {
    private val logger = LoggerFactory.getLogger(this::class.java)
    /**
     * Keyed by each node's id attribute; a repeated id keeps the last text.
     */
    private val queryMap: MutableMap<String, String> = mutableMapOf()
    
    init {
        logger.info("[eventQuery.xml] initialize")
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            documentBuilderFactory.isIgnoringElementContentWhitespace = true
            // Do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            documentBuilderFactory.isExpandEntityReferences = false
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            val xml = documentBuilder.parse(Constants.QUERY_FILE)

            val root = xml.documentElement
            // getElementsByTagName matches node elements at any depth, not just direct children of
            // the root.
            val nodeList = root.getElementsByTagName("node")
            for (i in 0..nodeList.length-1) {
                val element = nodeList.item(i) as Element
                // Trimming drops layout whitespace around the SQL; a node without an id is stored
                // under the empty key.
                queryMap[element.getAttribute("id")] = element.textContent.trim()
            }
        } catch (e: Exception) {
            logger.error("Error converting [eventQuery.xml]")
            e.printStackTrace()
        }
    }

    fun getQuery(queryId: String): String {
        var queryStr: String? = queryMap[queryId];
        // A missing id and empty text both throw the same generic Exception.
        if(queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] ${Constants.ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        } else return queryStr
    }

    /**
     * Replaces `?` in the query with the quoted, comma-separated parameters.
     */
    fun getQuery(queryId: String, parameters: Set<String>): String {
        var queryStr: String? = queryMap[queryId];
        if(queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] ${Constants.ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        }

        // Every ? is replaced, so {a, b'c} gives 'a', 'b''c' with inner quotes doubled; an empty
        // set leaves ? untouched.
        if(parameters.isNotEmpty()) queryStr = queryStr.replace("?", setToStr(parameters))

        logger.debug(queryStr)
        return queryStr
    }

    /**
     * Replaces `??` in the query with the parameter, then `?` with the quoted, comma-separated parameters.
     */
    fun getQuery(queryId: String, parameters: Set<String>, parameter: Long?): String {
        var queryStr: String? = queryMap[queryId];
        if(queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] ${Constants.ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        }

        // ?? must be replaced first, otherwise the ? pass below would turn it into two lists.
        if(parameter.toString().isNotEmpty()) queryStr = queryStr.replace("??", parameter.toString())
        if(parameters.isNotEmpty()) queryStr = queryStr.replace("?", setToStr(parameters))

        logger.debug(queryStr)
        return queryStr
    }

    /**
     * Returns the insert statement as stored, with no substitution.
     */
    fun insertIFEventData(): String {
        val queryStr: String?= queryMap[Constants.IFQuery.IF_EVENT_INSERT.value];

        if(queryStr.isNullOrEmpty()) {
            logger.error("[${Constants.IFQuery.IF_EVENT_INSERT.value}] ${Constants.ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        } else return queryStr
    }

    /**
     * Joins the values in the set's iteration order.
     */
    private fun setToStr(set: Set<String>): String {
        var str: String = ""
        set.forEachIndexed { index, alias ->
            if (index > 0) str += ", "
            str += "'${alias.replace("'", "''")}'"
        }

        return str
    }
}
