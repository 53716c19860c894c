/*
 * Runs SQL against the configured databases and turns results into plain maps. executeQuery opens
 * its own connection through EventService.dbConnection, reads every row into a map keyed by
 * lower-cased column name, and closes the connection. getLastEventId, executeUpdate and
 * executeBatch work on a connection the caller supplies. These public methods catch their own
 * exceptions, log them, and report failure through null, an empty list or false instead of
 * throwing. setPsmtParameter also writes a literal-substituted copy of the SQL into the shared
 * sqlLog, which getSqlLog returns.
 */
package provider

import constants.Constants
import manager.service.EventService
import org.slf4j.LoggerFactory
import vo.config.ConfigVO
import vo.config.ConnectionVO
import java.io.IOException
import java.io.Reader
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.util.Date
import java.util.StringTokenizer

class SqlExecutor(
        private val config: ConfigVO
) {
    private val logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Replaced, not appended to, by each setPsmtParameter call, so after a batch it holds only the
     * last row's rendered statement; it is shared by all calls on this executor.
     */
    private var sqlLog = StringBuffer()

    /**
     * Returns the first column of the first row as a Long, or null when there is no row or an
     * error occurs. The passed connection is closed on both paths, so the caller cannot reuse it
     * afterwards.
     */
    fun getLastEventId(
            conn: Connection,
            query: String
    ):Long?{
        var result: Long? = null
        var rs: ResultSet
        try{
            val psmt = conn.prepareStatement(query)
            psmt.queryTimeout = config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUT_SEC
            rs = psmt.executeQuery()
            // getLong returns 0 for SQL NULL, so a NULL value in that column yields 0 rather than
            // null.
            if (rs.next()){ result = rs.getLong(1) }
            conn.close()
        }catch (e: Exception){
            conn.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }
        return result
    }


    /** SELECT Query 수행 */
    fun executeQuery(
            connectionVO: ConnectionVO,
            query: String
    ): List<MutableMap<String, Any?>> {

        var conn: Connection? = null
        var rs: ResultSet
        var resultList = arrayListOf<MutableMap<String, Any?>>()

        try{
            conn = EventService.dbConnection.getConnection(connectionVO = connectionVO)
            // If getConnection failed and returned null, this block is skipped and the method
            // returns an empty list, the same result as a query that matched no rows.
            conn?.let {
                val psmt = conn.prepareStatement(query)
                psmt.queryTimeout = config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUT_SEC
                rs = psmt.executeQuery()
                resultList.addAll(resultSetToListMap(rs))
                conn.close()
            }
        }catch (e: Exception){
            if (conn != null) conn.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }

        return resultList
    }


    /** Update and insert */
    fun executeUpdate(
            conn: Connection,
            sql: String
    ): Boolean {
        // Counts as success only when at least one row was affected, so an UPDATE matching zero
        // rows returns false. On error the caller's connection is rolled back and closed.
        var isSuccess = false
        try{
            val psmt = conn.prepareStatement(sql)
            val cnt = psmt.executeUpdate()
            psmt.close()
            if(cnt > 0) isSuccess = true
        }catch (e: Exception){
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }
        return isSuccess
    }

    /** INSERT or UPDATE Query 수행 */
    fun executeBatch(
            conn: Connection,
            sql: String,
            list: List<List<Any?>>
    ): Boolean {

        var isSuccess = false

        try{
            val psmt = conn.prepareStatement(sql)
            psmt.queryTimeout = config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUT_SEC

            // Each inner list is one row of positional parameters, bound in order to the ?
            // placeholders. clearParameters stops a shorter row from inheriting values left over
            // from the previous one.
            list.forEach { result ->
                setPsmtParameter(result, sql, psmt)
                psmt.addBatch()
                psmt.clearParameters()
            }

            // Success means only that executeBatch did not throw; per-row update counts are not
            // checked. Nothing here commits, so transaction control stays with the caller's
            // connection.
            psmt.executeBatch()
            psmt.clearBatch()
            psmt.close()

            if (logger.isDebugEnabled) logger.debug(sql)

            isSuccess = true
        }catch (e: Exception){
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            // After a failure the connection is rolled back and closed, so the caller must not
            // keep using it.
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }


        return isSuccess
    }

    /** ResultSet to List<Map> */
    @Throws(SQLException::class)
    private fun resultSetToListMap(
            rs: ResultSet
    ): MutableList<MutableMap<String, Any?>> {
        val list = arrayListOf<MutableMap<String, Any?>>()
        while(rs.next()){
            val vo = linkedMapOf<String, Any?>()
            val rsmd = rs.metaData
            val columnCount = rsmd.columnCount
            for(i in 1..columnCount){
                var obj: Any? = null
                when(rsmd.getColumnType(i)){
                    Types.BIGINT, Types.INTEGER -> {
                        // The BigDecimal read detects SQL NULL; NULL integers become an empty
                        // string, not null, unlike in the NUMERIC branch.
                        val columnValue = rs.getBigDecimal(i)
                        obj = columnValue?.let { rs.getLong(i) } ?: ""
                    }
                    Types.LONGVARCHAR, Types.CHAR, Types.VARCHAR -> { obj = rs.getString(i) }
                    Types.NUMERIC, Types.DECIMAL -> {
                        val columnValue = rs.getBigDecimal(i)
                        obj = when{
                            columnValue == null -> null
                            // Fractional values become Double.
                            // Integral values become Int strictly inside the Int bounds, else
                            // Long: 3000000000 stays Long.
                            columnValue.scale() > 0 -> {
                                columnValue.toDouble()
                            }
                            else -> {
                                columnValue.toLong().let {
                                    if (it < Int.MAX_VALUE.toLong() && it > Int.MIN_VALUE.toLong())
                                        columnValue.toInt()
                                    else
                                        it
                                }
                            }
                        }
                    }
                    Types.REAL, Types.DOUBLE -> {
                        // Uses the same NULL-to-empty-string rule as the integer branch.
                        val columnValue = rs.getBigDecimal(i)
                        obj = columnValue?.let { rs.getDouble(i) } ?: ""
                    }
                    Types.DATE -> { obj = rs.getDate(i) }
                    Types.TIMESTAMP -> { obj = rs.getTimestamp(i) }
                    // Reads the whole CLOB through its character stream in 1024-char chunks. A
                    // read failure surfaces as SQLException, and a null stream yields an empty
                    // string.
                    Types.CLOB -> {
                        var rd: Reader? = null
                        val sb = StringBuffer()
                        try {
                            rd = rs.getCharacterStream(i)
                            if (rd != null){
                                val buf = CharArray(1024)
                                while (true) {
                                    val read = rd.read(buf, 0, buf.size)
                                    if (read == -1) break
                                    sb.append(buf, 0, read)
                                }
                                rd.close()
                            }
                        }catch (e: Exception){
                            throw SQLException("${e.message}")
                        }finally{
                            if (rd != null){
                                try {
                                    rd.close()
                                }catch (ie: IOException){
                                    ie.printStackTrace()
                                }
                            }
                        }
                        obj = sb.toString()
                    }
                    else -> { obj = rs.getObject(i) }
                }
                // Keys are lower-cased column names in select order; two columns with the same
                // name share one key, and the later column's value wins.
                val key = rsmd.getColumnName(i).toLowerCase()
                vo[key] = obj
            }
            list.add(vo)
        }
        return list
    }

    /** 파라미터 셋팅과 쿼리 String 생성 */
    private fun setPsmtParameter(
            objArr: List<Any?>,
            sql: String,
            psmt: PreparedStatement
    ) {
        val buf = StringBuffer()

        try{
            for (i in 0..objArr.size-1) {
                val obj = objArr[i]
                when(obj){
                    is String -> { psmt.setString(i + 1, obj) }
                    is Int -> { psmt.setInt(i + 1, obj) }
                    is Long -> { psmt.setLong(i + 1, obj) }
                    is Double -> { psmt.setDouble(i + 1, obj) }
                    is Float -> { psmt.setFloat(i + 1, obj) }
                    is Date, is Timestamp -> { psmt.setTimestamp(i + 1, obj as Timestamp) }
                    else -> { psmt.setObject(i + 1, obj) }
                }
            }


            var queMarkCount = 0
            // Rebuilds the statement for logging: each chunk between ? marks is followed by the
            // next parameter, with strings and dates wrapped in quotes. The appended space makes a
            // trailing ? still produce a final chunk. For "x = ? AND y = ?" with ["a", 5], the
            // chunks "x = ", " AND y = " and " " give "x = 'a' AND y = 5 ".
            val tok = StringTokenizer(sql + " ", "?")

            while (tok.hasMoreTokens()) {
                val oneChunk = tok.nextToken()
                buf.append(oneChunk)
                try {
                    // When the parameters run out, the final chunk gets nothing appended, while
                    // any earlier chunk gets the text null.
                    val value = if (objArr.size > queMarkCount) objArr[queMarkCount++]
                            .let { if (it is String || it is Date || it is Timestamp) "'$it'" else it.toString() }
                            else if (!tok.hasMoreTokens()) ""
                            else null
                    buf.append("$value")
                }catch (e: Throwable){
                    buf.append("ERROR WHEN PRODUCING QUERY STRING FOR LOG." + e)
                }
            }
            if(buf.isEmpty()) buf.append(sql)

        }catch (e: Exception){
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }finally {
            sqlLog = buf
        }
    }

    fun getSqlLog(): String { return sqlLog.toString() }


}
