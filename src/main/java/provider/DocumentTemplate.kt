/*
 * Renders one ResultVO event as document text. The title joins a fixed prefix, the infra name and
 * the event time. The body has one labelled line each for time, infra, host, item and message, and
 * both use the shared yyyy-MM-dd HH:mm:ss formatter.
 */
package provider

import org.slf4j.LoggerFactory
import vo.event.ResultVO
import java.time.format.DateTimeFormatter

/** Builds the title and content text of an event document */
open class DocumentTemplate {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    private val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun getTitle(result: ResultVO) = "Zenius EMS event_${result.infraName}_${pattern.format(result.evtTime?.toLocalDateTime())}"

    fun getContent(result: ResultVO) = "이벤트 발생 일시 : ${pattern.format(result.evtTime?.toLocalDateTime())}" +
            "\n인프라명 : ${result.infraName}" +
            "\nEMS 호스트명 : ${result.myHost}" +
            "\nEMS 항목명 : ${result.itName}" +
            "\nEMS 메시지 : ${result.myMsg}"
}
