/*
 * Fetches fault events from the EMS database and passes them on to the ITSM side. getEventList
 * asks IFService for the last event id stored on the ITSM connection, uses it to pick and bound
 * the EMS query, and maps each returned row to a ResultVO. execute then writes those results into
 * the IF table and posts them through DocumentService, all within one ITSM transaction. initialize
 * must run before either method, because every collaborator and connection is a lateinit field
 * that it fills.
 */
package manager.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import constants.Constants
import java.sql.Timestamp
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import provider.DBConnection
import provider.RestTemplateProvider
import provider.SqlExecutor
import provider.sql.QueryProvider
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.event.ResultVO
import vo.mapping.MappingVO

open class EventService {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    lateinit var config: ConfigVO

    lateinit var mapping: MappingVO

    lateinit var queryProvider: QueryProvider

    lateinit var sqlExecutor: SqlExecutor

    /**
     * 기본 컨넥션
     */
    private lateinit var itsmConnection: ConnectionVO

    /**
     * 타겟 컨넥션
     */
    private lateinit var emsConnection: ConnectionVO

    /**
     * OpenApi 컨넥션
     */
    private lateinit var restTemplateProvider: RestTemplateProvider

    private lateinit var ifService: IFService

    private lateinit var document: DocumentService

    companion object {
        /**
         * Held in the companion, so this one DBConnection is shared by every EventService
         * instance.
         */
        val dbConnection = DBConnection()
    }

    /**
     * config is assigned first because getConnection reads config.connections. A missing ITSM or
     * EMS entry makes initialize throw before the later fields are set.
     */
    fun initialize(config: ConfigVO, mapping: MappingVO) {
        this.config = config

        this.mapping = mapping

        this.queryProvider = QueryProvider()

        this.sqlExecutor = SqlExecutor(config)

        this.itsmConnection = getConnection(Constants.Connection.ITSM.value)

        this.emsConnection = getConnection(Constants.Connection.EMS.value)

        this.restTemplateProvider = RestTemplateProvider(config)

        this.ifService = IFService(queryProvider, sqlExecutor)

        this.document = DocumentService(restTemplateProvider, config, mapping)

    }

    fun getEventList(): List<ResultVO> {

        val itsmConn = dbConnection.getConnection(itsmConnection)

        /** IF 테이블에 저장된 마지막 장애 데이터 조회 (z_myid) **/
        var lastEventId = config.options.referenceDt // 설정값
        // If the ITSM connection comes back null, no lookup runs and eventId stays null.
        val eventId = itsmConn?.let {
            ifService.getLastEventId(it)
        }

        /** MAX EVENT_ID가 0이면 GET_EVENT_FIRST_LIST 실행 **/
        val queryId = if(eventId == null || eventId != 0L) {
            lastEventId = eventId
            Constants.EMSQuery.GET_EVENT_LIST.value
        } else {
            Constants.EMSQuery.GET_EVENT_FIRST_LIST.value
        }

        /** EMS 쿼리 조회 **/
        val query = queryProvider.getQuery(queryId, config.options.alert.toMutableSet(), lastEventId)

        /** 장애이력 리스트 추출 **/
        val queryResult = sqlExecutor.executeQuery(emsConnection, query)

        /** 장애이력 리스트 반환 **/
        val results = ArrayList<ResultVO>()
        // The Long and Timestamp casts throw if a column is null or has another type. The text
        // columns use Kotlin's toString, which turns a null into the string "null".
        queryResult.forEach {
            val myId = it["z_myid"] as Long
            val evtTime = it["z_evttime"] as Timestamp
            val infraId = it["z_infraid"] as Long
            val infraName = it["z_infraname"].toString()
            val itName = it["z_itname"].toString()
            val myHost = it["z_myhost"].toString()
            val myName = it["z_myname"].toString()
            val myMsg = it["z_mymsg"].toString()
            val alert = it["z_alert"] as Long
            val status = it["z_status"] as Long
            results.add(
                ResultVO(myId, evtTime, infraId, infraName, itName, myHost, myName, myMsg, alert, status)
            )
        }
        return results
    }

    fun execute(results: List<ResultVO>) {
        val itsmConn = dbConnection.getConnection(itsmConnection)

        // When no ITSM connection is returned, nothing is saved or posted.
        itsmConn?.let {

            try {
                // With auto-commit off, the IF insert and the API call commit together. If either
                // returns false or throws, the insert is rolled back; the connection is closed
                // either way.
                it.autoCommit = false

                /** 데이터 IF테이블 저장 **/
                var isSuccess = ifService.saveIFTable(results, it)

                /** OPEN API 호출 **/
                if (isSuccess) {
                    // The API is called only after the IF insert succeeded, so a failed insert
                    // never reaches it.
                    isSuccess = document.callPostDocument(results)
                }

                if (isSuccess) {
                    it.commit()
                } else if (!it.isClosed) {
                    it.rollback()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                it.rollback()
            } finally {
                it.close()
            }
        }
    }



    private fun getConnection(type: String): ConnectionVO {
        // first throws NoSuchElementException when no configured connection has this id.
        return config.connections.first { it.id == type }
    }
}
