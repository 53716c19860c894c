/*
 * Opens and closes PostgreSQL JDBC connections built from a ConnectionVO's host, port, database
 * and credentials. Failures are logged and swallowed rather than thrown, so getConnection returns
 * null on any error and callers must check for it.
 */
package provider

import constants.Constants
import org.slf4j.LoggerFactory
import vo.config.ConnectionVO
import java.sql.Connection
import java.sql.DriverManager

class DBConnection {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    fun getConnection(connectionVO: ConnectionVO): Connection? {
        var connection: Connection? = null
        var url: String? = null

        try{
            url = "jdbc:postgresql://${connectionVO.host}:${connectionVO.port}/${connectionVO.database}"
            connection = DriverManager.getConnection(url, connectionVO.username, connectionVO.password)
        }catch (e: Exception){
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            e.printStackTrace()
        }
        return connection
    }

    fun closeConnection(conn: Connection?){
        try{
            conn?.let { it.close() }
        }catch (e: Exception){
            logger.error(Constants.ERROR.FAILED_CLOSE_CONNECTION.msg)
            e.printStackTrace()
        }
    }

}
