/*
 * Holds configuration options bound from JSON, with Jackson mapping hyphenated keys such as
 * query-timeout-sec onto the Kotlin properties.
 */
package vo.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.LinkedHashMap

/**
 * Callers must supply accessToken, timezone, alert and alertMapping; otherwise timeoutSec becomes
 * 10, referenceDt 0, and URLs empty.
 */
data class OptionsVO(

	@JsonProperty("query-timeout-sec")
	var timeoutSec: Long?   = 10L,
	@JsonProperty("document-api-url")
	var documentApiUrl: String = "",
	@JsonProperty("access-token")
	var accessToken: AccessTokenVO,
	var timezone: String,
	@JsonProperty("numbering-ticketing-url")
	var numberingTicketingUrl: String = "",
	@JsonProperty("reference-dt")
	var referenceDt: Long?    = 0L,
	var alert: List<String>,
	@JsonProperty("alert-mapping")
	var alertMapping: List<LinkedHashMap<String, Any>>

): Serializable
