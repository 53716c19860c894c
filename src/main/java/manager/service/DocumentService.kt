/*
 * Turns event results into document requests and posts them as one JSON list to the configured
 * document API. callPostDocument drives the flow: createDocument builds one request per result
 * from the mapping's component ids and the configured alert mapping. getApiToken then optionally
 * fetches a token, which is added to the shared headers before the list is posted. A failed post
 * is reported as false rather than thrown.
 */
package manager.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import constants.Constants

import java.time.LocalDateTime
import java.time.ZoneOffset

import org.slf4j.LoggerFactory
import org.springframework.http.HttpEntity
import org.springframework.http.HttpMethod
import org.springframework.web.client.RestTemplate

import provider.DocumentTemplate
import provider.RestTemplateProvider
import provider.UtilProvider

import vo.config.ConfigVO
import vo.event.RequestComponentVO
import vo.event.RequestDocumentVO
import vo.event.ResultVO
import vo.mapping.MappingVO

class DocumentService (private val restTemplateProvider: RestTemplateProvider, private val config: ConfigVO, private val mapping: MappingVO) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * The Kotlin and Java time modules are registered on this mapper, and in the code shown only
     * getApiToken uses it, to read the token response.
     */
    private val mapper  = ObjectMapper().registerModules(KotlinModule() , JavaTimeModule())

    /**
     * Returns true unless the POST throws. The document list is built before any network call, so
     * an empty results list still sends a request.
     */
    fun callPostDocument(results: List<ResultVO>): Boolean {
        var isSuccess = true
        val documentList = createDocument(results)

        val headers = restTemplateProvider.getHeaders()
        val restTemplate = restTemplateProvider.getRestTemplate()

        // The token is requested only when a token URL is configured and added only when
        // non-empty, so otherwise the post goes out without an Authorization header.
        if (config.options.accessToken.url.isNotEmpty()) {
            val token = getApiToken(restTemplate)
            if (token.isNotEmpty()) {
                headers[Constants.API_TOKEN_KEY] = token
            }
        }

        val httpEntity = HttpEntity(documentList, headers)

        // Only the POST is inside the try block, so an exception raised while building documents
        // or fetching the token leaves this method instead of producing false.
        try {
            restTemplate.postForEntity(config.options.documentApiUrl, httpEntity, String::class.java)
            logger.info("Successfully created the document.")

        } catch (e: Exception) {
            isSuccess = false
            logger.error(Constants.ERROR.FAILED_API_DOCUMENT.msg)
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * Credentials are decrypted and sent as headers; the token is taken from the
     * "access_token" field of the JSON response.
     */
    private fun getApiToken(restTemplate: RestTemplate): String {
        // The result stays empty when no token URL is configured, and the caller treats an empty
        // value as no token.
        var token = ""

        if (config.options.accessToken.url.isNotEmpty()) {
            val headers = restTemplateProvider.getHeaders()
            headers["userId"] = UtilProvider().getDecrypt(config.options.accessToken.userId)
            headers["password"] = UtilProvider().getDecrypt(config.options.accessToken.password)

            val requestEntity = HttpEntity<Any>(null, headers)
            val response = restTemplate.exchange(config.options.accessToken.url, HttpMethod.GET, requestEntity, String::class.java)

            // The body is read as a generic map. If access_token is absent, toString on the null
            // value gives the text "null".
            val responseObject = mapper.readValue(response.body, LinkedHashMap::class.java)
            token = responseObject["access_token"].toString()
        }
        return token
    }

    private fun createDocument(results: List<ResultVO>): List<RequestDocumentVO> {
        val requestDocumentList  = mutableListOf<RequestDocumentVO>()

        // Maps each fixed component name to the component id from the mapping, so
        // getDefaultComponentValue can look ids up by name.
        val componentMap: MutableMap<String, String> = mutableMapOf()
        componentMap[Constants.Component.TITLE.value] = mapping.document.titleComponentId
        componentMap[Constants.Component.CONTENT.value] = mapping.document.contentComponentId
        componentMap[Constants.Component.EVT_TIME.value] = mapping.document.evtTimeComponentId
        componentMap[Constants.Component.LEVEL.value] = mapping.document.alert.levelComponentId
        componentMap[Constants.Component.URGENCY.value] = mapping.document.alert.urgencyComponentId

        // Builds one request per result, in input order, with the title and content text taken
        // from DocumentTemplate.
        for (result: ResultVO in results) {
            val documentTitle = DocumentTemplate().getTitle(result)
            val documentContent = DocumentTemplate().getContent(result)

            var level = ""
            var urgency = ""
            // Entries are compared by toString, so alert 2 matches a configured 2 whether it is
            // stored as a number or as text. The loop does not stop at a match, so the last
            // matching entry wins: entries {alert:2, level:high} and {alert:2, level:low} give
            // level low. With no match, level and urgency stay empty.
            for (alertMap:LinkedHashMap<*,*> in config.options.alertMapping) {
                if (alertMap["alert"].toString() == result.alert.toString()) {
                    level = alertMap["level"].toString()
                    urgency = alertMap["urgency"].toString()
                }
            }

            // A null event time stays null and is later sent as the text "null". Otherwise it is
            // reformatted according to the config.
            val evtTime = result.evtTime?.let {UtilProvider().reformedDateTime(config, it ) }

            val requestDocument = RequestDocumentVO(
                documentId = mapping.document.documentId,
                assigneeId = mapping.document.assigneeId,
                default = getDefaultComponentValue(componentMap, documentTitle, documentContent, evtTime, level, urgency)
            )
            requestDocumentList.add(requestDocument)
        }
        return requestDocumentList
    }

    /**
     * Component order is fixed: title, content, event time, level and urgency, followed by each
     * mapping default in the default map's iteration order.
     */
    private fun getDefaultComponentValue(componentMap: Map<String, String>, documentTitle: String, documentContent: String, evtTime: String?, level: String, urgency: String): List<RequestComponentVO> {
        val defaultComponentValueList = mutableListOf<RequestComponentVO>()

        defaultComponentValueList.add(setComponentValue(componentMap[Constants.Component.TITLE.value].toString(), documentTitle))
        defaultComponentValueList.add(setComponentValue(componentMap[Constants.Component.CONTENT.value].toString(), documentContent))
        defaultComponentValueList.add(setComponentValue(componentMap[Constants.Component.EVT_TIME.value].toString(), evtTime))
        defaultComponentValueList.add(setComponentValue(componentMap[Constants.Component.LEVEL.value].toString(), level))
        defaultComponentValueList.add(setComponentValue(componentMap[Constants.Component.URGENCY.value].toString(), urgency))

        // Defaults are sent as text through toString. A now() value becomes LocalDateTime's
        // ISO-8601 text with no zone suffix.
        val defaultMap = mapping.document.default
        for ((key, value) in defaultMap) {
            var result: Any = value
            // The reserved word "now()" is replaced by the current UTC time
            if (value == Constants.ReservedWord.NOW.value) {
                result = LocalDateTime.now(ZoneOffset.UTC)
            }
            val requestComponent = RequestComponentVO(key, result.toString())
            defaultComponentValueList.add(requestComponent)
        }
        return defaultComponentValueList
    }

    /**
     * Calling toString on a null value gives the text "null", so a null value still produces a
     * component.
     */
    private fun setComponentValue(componentId: String, value: Any?): RequestComponentVO {
        return RequestComponentVO(componentId = componentId, value = value.toString())
    }

}
