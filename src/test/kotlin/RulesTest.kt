/*
 * Checks three providers outside a full pass: QueryProvider filling a named query with an id and a
 * quoted alert set, UtilProvider's encryption round trip, time conversion and missing-file error,
 * and SqlExecutor's batch log. The configuration is loaded once per test instance and supplies the
 * ITSM connection; the batch test runs with auto-commit off and rolls back before closing, so it
 * leaves no rows behind.
 */
import constants.Constants
import java.io.FileNotFoundException
import java.sql.Timestamp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import provider.DBConnection
import provider.InitProvider
import provider.SqlExecutor
import provider.UtilProvider
import provider.sql.QueryProvider

/** The rules that the synchronization pass rests on. */
class RulesTest {
    private val config = InitProvider().getConfiguration()

    @Test
    fun `QueryProvider puts the number in place of ?? before the quoted alert list in place of ?`() {
        val query = QueryProvider().getQuery(Constants.EMSQuery.GET_EVENT_LIST.value, setOf("3", "o'k"), 42L)

        // The apostrophe in o'k is expected doubled, so the alert values are escaped as SQL string
        // literals, while 42 goes in unquoted after myid >.
        assertTrue(query.contains("myid > 42 AND alert IN ('3', 'o''k')"), query)
        assertEquals(Constants.ERROR.NOT_FOUND_QUERY.msg, assertFailsWith<Exception> { QueryProvider().getQuery("no.such.query") }.message)
    }

    @Test
    fun `UtilProvider decrypts what it encrypts, turns zoned times into UTC and refuses a missing file`() {
        val util = UtilProvider()

        assertEquals("secret", util.getDecrypt(util.getEncrypt("secret")))
        // The expected result is nine hours earlier than the timestamp, which crosses back over
        // both the day and the year boundary.
        assertEquals("2026-12-31T15:30", util.reformedDateTime(config, Timestamp.valueOf("2027-01-01 00:30:00")))
        val error = assertFailsWith<FileNotFoundException> { util.getReadFile("no-such-configuration.yml") }
        assertEquals("Configuration file does not exist", error.message)
    }

    @Test
    fun `SqlExecutor logs the batch statement with the last row's values`() {
        val sqlExecutor = SqlExecutor(config)
        val conn = DBConnection().getConnection(config.connections.first { it.id == Constants.Connection.ITSM.value })!!
        // Without this the batch would commit at once and the rollback below would have nothing to
        // undo.
        conn.autoCommit = false
        val row = listOf<Any?>(1001L, null, 7L, "infra", "item", "host", "name", "msg", 3L, 0L)

        assertTrue(sqlExecutor.executeBatch(conn, QueryProvider().insertIFEventData(), listOf(row, row.toMutableList().also { it[0] = 1002L })))
        conn.rollback()
        conn.close()

        // Only the second row's values appear, with null printed bare and strings single-quoted.
        assertTrue(sqlExecutor.getSqlLog().contains("VALUES (1002, null, 7, 'infra', 'item', 'host', 'name', 'msg', 3, 0)"), sqlExecutor.getSqlLog())
    }
}
