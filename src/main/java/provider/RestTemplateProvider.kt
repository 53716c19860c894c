package provider

import constants.Constants
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.web.client.RestTemplate
import vo.config.ConfigVO

/** RestTemplate and JSON headers for the document API */
class RestTemplateProvider(private val config: ConfigVO) {

    fun getRestTemplate(): RestTemplate {
        val timeoutMs = (config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUT_SEC) * 1000
        val requestFactory = SimpleClientHttpRequestFactory()
        requestFactory.setConnectTimeout(timeoutMs)
        requestFactory.setReadTimeout(timeoutMs)
        return RestTemplate(requestFactory)
    }

    /**
     * A new header set on each call, since callers add their own entries.
     */
    fun getHeaders(): HttpHeaders {
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_JSON
        return headers
    }
}
