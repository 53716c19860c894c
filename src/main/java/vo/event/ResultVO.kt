/*
 * Carries one event result, with its z_-prefixed JSON keys bound to properties through Jackson
 * annotations.
 */
package vo.event

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.sql.Timestamp

/**
 * Callers must supply myId, infraId and alert; evtTime may be null, status defaults to 0, and text
 * fields to empty.
 */
data class ResultVO(
	@JsonProperty("z_myid")
	val myId: Long,
	@JsonProperty("z_evttime")
	val evtTime: Timestamp? = null,
	@JsonProperty("z_infraid")
	val infraId: Long,
	@JsonProperty("z_infraname")
	val infraName: String = "",
	@JsonProperty("z_itname")
	val itName: String = "",
	@JsonProperty("z_myhost")
	val myHost: String = "",
	@JsonProperty("z_myname")
	val myName: String = "",
	@JsonProperty("z_mymsg")
	val myMsg: String = "",
	@JsonProperty("z_alert")
	val alert: Long,
	@JsonProperty("z_status")
	val status: Long = 0

): Serializable
