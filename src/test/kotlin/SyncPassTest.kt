/*
 * Runs whole synchronization passes through EventManager against the "ems" and "itsm" databases
 * and a loopback HTTP server that hands out a fresh random token on each /api/token request and
 * records each POST to /api/documents. Before each test the server starts and the loaded options
 * are redirected to it; prepare then resets both event tables. Assertions read back the IF table's
 * z_myid values and the posted JSON, in which each document holds a "default" list of componentId
 * and value pairs.
 */
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.Timestamp
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import manager.EventManager
import provider.DBConnection
import provider.InitProvider

/**
 * One synchronization pass per test, through EventManager as main runs it, against this machine's
 * PostgreSQL (stubs/setup-postgres.sh) and a document API on loopback.
 */
class SyncPassTest {
    /**
     * Keeping the Authorization header lets tests check that the posted token is the one the token
     * endpoint issued.
     */
    private data class Post(val authorization: String?, val body: String)

    private val config = InitProvider().getConfiguration()
    private val mapping = InitProvider().getMapping()
    private val tokens = mutableListOf<String>()
    private val posts = mutableListOf<Post>()
    /**
     * Status sent back for every document POST; the failure test sets it to 500 before the pass
     * runs.
     */
    private var documentStatus = 201
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address once the
     * server has started.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @BeforeTest
    fun startDocumentApi() {
        server.createContext("/api/token") { exchange ->
            val token = UUID.randomUUID().toString().also { tokens.add(it) }
            respond(exchange, 200, "{\"access_token\": \"$token\"}")
        }
        server.createContext("/api/documents") { exchange ->
            posts.add(Post(exchange.requestHeaders.getFirst("Authorization"), String(exchange.requestBody.readAllBytes())))
            respond(exchange, documentStatus, "{}")
        }
        server.start()
        val api = "http://localhost:${server.address.port}/api"
        config.options.documentApiUrl = "$api/documents"
        // copy keeps the other token settings and replaces only the URL.
        config.options.accessToken = config.options.accessToken.copy(url = "$api/token")
    }

    @AfterTest
    fun stopDocumentApi() = server.stop(0)

    @Test
    fun `first pass copies and posts the events at or after reference-dt with a listed alert`() {
        // Event 1 falls just before the day the expected ids start on, and event 3 below carries
        // alert 1, outside the listed alerts, so only 2 and 4 are expected.
        prepare(ifIds = listOf(), events = listOf(1L to "2026-11-30 23:59:59", 2L to "2026-12-01 09:00:00", 4L to "2026-12-03 12:15:00"))
        update("ems", "INSERT INTO ems_event (myid, evttime, infraid, alert) VALUES (?, ?, ?, ?)", 3L, Timestamp.valueOf("2026-12-02 10:00:00"), 1L, 1)

        EventManager(config, mapping).executeManager()

        assertEquals(listOf(2L, 4L), ifIds())
        val post = posts.single()
        assertEquals(tokens.single(), post.authorization)
        val documents = components(post)
        assertEquals(2, documents.size)
        val first = documents[0]
        assertTrue(first.getValue("title").contains("infra2"))
        // Event 2 at 09:00 is expected as 00:00, the same nine-hour shift that RulesTest checks.
        assertEquals("2026-12-01T00:00", first["occurred_at"])
        // Event 2 has index 1 and so alert 4, giving critical and urgent; event 4 has index 2 and
        // alert 3, giving major and high.
        assertEquals(listOf("critical", "urgent"), listOf(first["level"], first["urgency"]))
        assertEquals(listOf("major", "high"), listOf(documents[1]["level"], documents[1]["urgency"]))
        assertEquals("EMS", first["category"])
        val registeredAt = LocalDateTime.parse(first["registered_at"])
        // registered_at must lie within a minute of the current UTC time, so it records when the
        // document was posted, not when the event occurred.
        assertTrue(Duration.between(registeredAt, LocalDateTime.now(ZoneOffset.UTC)).abs() < Duration.ofMinutes(1))
    }

    @Test
    fun `later pass copies and posts only events with a larger id than the IF table's largest`() {
        // With 10 already in the IF table, event 9 is skipped and only 11 and 12 are copied.
        prepare(ifIds = listOf(10L), events = listOf(9L to "2026-12-05 10:00:00", 11L to "2026-12-05 11:00:00", 12L to "2026-12-05 12:00:00"))

        EventManager(config, mapping).executeManager()

        assertEquals(listOf(10L, 11L, 12L), ifIds())
        val titles = components(posts.single()).map { it.getValue("title") }
        assertEquals(2, titles.size)
        assertTrue(titles[0].contains("infra11") && titles[1].contains("infra12"))
    }

    @Test
    fun `nothing new posts nothing and leaves the IF table unchanged`() {
        // The largest event id equals the IF table's 20, so nothing qualifies and no document
        // request is expected.
        prepare(ifIds = listOf(20L), events = listOf(19L to "2026-12-05 10:00:00", 20L to "2026-12-05 11:00:00"))

        EventManager(config, mapping).executeManager()

        assertEquals(listOf(20L), ifIds())
        assertTrue(posts.isEmpty())
    }

    @Test
    fun `a failed document post commits no IF row`() {
        prepare(ifIds = listOf(), events = listOf(900L to "2026-12-06 10:00:00", 901L to "2026-12-06 11:00:00"))
        documentStatus = 500

        EventManager(config, mapping).executeManager()

        // The server still receives and records the POST; only its 500 answer differs.
        assertEquals(1, posts.size)
        // The IF table stays empty, so rows are expected to be kept only after a successful post.
        assertEquals(listOf(), ifIds())
    }

    /** Events alternate between the listed alerts 3 and 4. */
    private fun prepare(ifIds: List<Long>, events: List<Pair<Long, String>>) {
        update("itsm", "DELETE FROM if_ems_event")
        // Seeded IF rows all use infraid 1, alert 3 and status 0; the tests vary only z_myid.
        ifIds.forEach { update("itsm", "INSERT INTO if_ems_event (z_myid, z_infraid, z_alert, z_status) VALUES (?, ?, ?, ?)", it, 1L, 3, 0) }
        update("ems", "DELETE FROM ems_event")
        // Index parity picks the alert: even indexes get 3 and odd ones get 4.
        events.forEachIndexed { index, (id, time) ->
            update("ems", "INSERT INTO ems_event (myid, evttime, infraid, infraname, alert) VALUES (?, ?, ?, ?, ?)",
                id, Timestamp.valueOf(time), 1L, "infra$id", if (index % 2 == 0) 3 else 4)
        }
    }

    /**
     * Each call opens and closes its own connection; setObject counts parameters from 1, so the
     * vararg index is shifted by one.
     */
    private fun update(db: String, sql: String, vararg values: Any) =
        connect(db).use { conn ->
            conn.prepareStatement(sql).use { psmt ->
                values.forEachIndexed { i, value -> psmt.setObject(i + 1, value) }
                psmt.executeUpdate()
            }
        }

    private fun ifIds(): List<Long> = connect("itsm").use { conn ->
        val rs = conn.createStatement().executeQuery("SELECT z_myid FROM if_ems_event ORDER BY z_myid")
        // The sequence ends at the first null, returned when rs.next() has no more rows, and ORDER
        // BY makes the list directly comparable.
        generateSequence { if (rs.next()) rs.getLong(1) else null }.toList()
    }

    /**
     * The !! makes the test fail immediately when no connection is returned.
     */
    private fun connect(db: String) = DBConnection().getConnection(config.connections.first { it.id == db })!!

    /** Each posted document's components as componentId to value. */
    private fun components(post: Post): List<Map<String, String>> =
        jacksonObjectMapper().readValue<List<Map<String, Any>>>(post.body).map { document ->
            @Suppress("UNCHECKED_CAST")
            (document["default"] as List<Map<String, String>>).associate { it.getValue("componentId") to it.getValue("value") }
        }

    private fun respond(exchange: com.sun.net.httpserver.HttpExchange, status: Int, body: String) {
        // The length is the character count, which matches the byte count for the ASCII bodies
        // sent here.
        exchange.sendResponseHeaders(status, body.length.toLong())
        // Closing the response body completes the exchange.
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }
}
