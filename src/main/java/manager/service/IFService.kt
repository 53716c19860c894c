/*
 * Reads the highest stored event id and batch-inserts ResultVO rows into the IF table through
 * SqlExecutor. It uses a Connection that the caller supplies and commits or closes.
 */
package manager.service

import constants.Constants
import java.sql.Connection
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import provider.sql.QueryProvider
import vo.event.ResultVO

class IFService(
    private val queryProvider: QueryProvider,
    private val sqlExecutor: SqlExecutor,
) {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Returns whatever SqlExecutor yields, null included, and logs it unchanged.
     */
    fun getLastEventId(conn: Connection): Long? {
        // IF 테이블에 저장된 마지막 장애 데이터 조회 (EVENT_ID)
        val query = queryProvider.getQuery(Constants.IFQuery.GET_IF_EVENT_ID.value)
        val queryResult = sqlExecutor.getLastEventId(conn, query)
        logger.info("Last EventId : $queryResult")
        return queryResult
    }

    /**
     * Per-event log lines are written only after the whole batch reports success.
     */
    fun saveIFTable(results: List<ResultVO>, conn: Connection): Boolean {

        var isSuccess = this.saveIFCreate(conn, results);

        if (isSuccess) {
            logger.info("IF EVENT saving has been success.")
            results.forEach {
                logger.info("IF Table [${it.myId}] EVENT Created.")
            }
        } else {
            logger.error(Constants.ERROR.FAILED_EVENT_SAVE.msg)
        }

        return isSuccess
    }

    private fun saveIFCreate(conn: Connection, results: List<ResultVO>): Boolean {
        val sql = queryProvider.insertIFEventData()

        // Each ResultVO becomes one list of ten values in a fixed order. That order has to match
        // the placeholders of the statement from insertIFEventData.
        val valueArrayList = ArrayList<List<Any?>>()
        for (eventData in results) {
            val valueArray = ArrayList<Any?>()
            valueArray.add(eventData.myId)
            valueArray.add(eventData.evtTime)
            valueArray.add(eventData.infraId)
            valueArray.add(eventData.infraName)
            valueArray.add(eventData.itName)
            valueArray.add(eventData.myHost)
            valueArray.add(eventData.myName)
            valueArray.add(eventData.myMsg)
            valueArray.add(eventData.alert)
            valueArray.add(eventData.status)
            valueArrayList.add(valueArray)
        }

        // Nothing is committed here. With auto-commit off, as EventService.execute sets it, the
        // caller's commit or rollback decides whether these rows stay.
        return sqlExecutor.executeBatch(conn, sql, valueArrayList)
    }
}
