/*
 * Runs whole jobs end to end. Each test inserts a request-history row whose plugin_data wraps a
 * form or rule table, calls Focs().run with a plugin name and that row's id, and checks what a
 * local stub HTTP server on port 8090 recorded. The stub is rebuilt before each test, and the
 * inserted rows are deleted afterwards.
 */
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.sql.DriverManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Runs each job as main does, against the focs database of configuration.properties and a plugin server
 * on the port that the config/ YAML files name (stop stubs/plugin_server.py first).
 */
class FocsTest {
    private val mapper = ObjectMapper()
    /**
     * Path and parsed JSON body of each request, in the order the stub handled them; assertions
     * compare the whole list, so an extra or reordered call fails.
     */
    private val received = mutableListOf<Pair<String, Any>>()
    private val historyIds = mutableListOf<Long>()
    /**
     * Status the stub answers with; a test sets 500 to make the next run get an error reply.
     */
    private var answerStatus = 200
    private lateinit var server: HttpServer

    /**
     * Rule table as text: a header row, then one row per rule whose list cells are comma-separated
     * and whose dates are plain yyyy-MM-dd.
     */
    private val table = """[["이름","출발지","목적지","서비스","시작일","만료일"],
        ["web","10.0.0.1,10.0.0.2","10.1.0.1","tcp/80,tcp/443","2026-01-01","2026-12-31"],
        ["db","10.0.0.3","10.1.0.2","tcp/5432","2026-02-01","2026-03-01"]]"""

    /**
     * Expected result of the table: cells split on commas into lists and each date turned into
     * midnight at +09:00, for example 2026-01-01 to 2026-01-01T00:00:00+09:00.
     */
    private val rules = """[
        {"name":"web","sources":["10.0.0.1","10.0.0.2"],"destinations":["10.1.0.1"],"services":["tcp/80","tcp/443"],
         "startDate":"2026-01-01T00:00:00+09:00","endDate":"2026-12-31T00:00:00+09:00"},
        {"name":"db","sources":["10.0.0.3"],"destinations":["10.1.0.2"],"services":["tcp/5432"],
         "startDate":"2026-02-01T00:00:00+09:00","endDate":"2026-03-01T00:00:00+09:00"}]"""

    @BeforeEach
    fun startPluginServer() {
        server = HttpServer.create(InetSocketAddress("localhost", 8090), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received.add(path to mapper.readValue(exchange.requestBody, Any::class.java))
            // Echoes the path so the form test can see which answer landed in each rule.
            val answer = """{"answeredOn":"$path"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Content length must be the byte count of the encoded answer, not its character
            // count.
            exchange.sendResponseHeaders(answerStatus, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    @AfterEach
    fun cleanUp() {
        server.stop(0)
        connect().use { conn ->
            historyIds.forEach { conn.prepareStatement("DELETE FROM focs_request_history WHERE history_id = ?").apply { setLong(1, it) }.executeUpdate() }
        }
    }

    private fun connect() = DriverManager.getConnection("jdbc:postgresql://localhost:5432/focs", "focs", "focs")

    private fun insertHistory(data: Any): String {
        connect().use { conn ->
            val statement = conn.prepareStatement("INSERT INTO focs_request_history (plugin_data) VALUES (?) RETURNING history_id")
            statement.setString(1, mapper.writeValueAsString(mapOf("data" to data)))
            // RETURNING makes the insert yield the generated id, read from the single result row.
            statement.executeQuery().use { it.next(); historyIds.add(it.getLong(1)) }
        }
        return historyIds.last().toString()
    }

    private fun json(text: String): Any = mapper.readValue(text, Any::class.java)

    @Test
    fun `duplicate-plugin sends the rules with split lists and zoned dates`() {
        Focs().run(arrayOf("duplicate-plugin", insertHistory(table)))

        assertEquals(listOf("/duplicate" to json("""{"rules":$rules}""")), received)
    }

    @Test
    fun `assessment-plugin sends the rules to the assessment server`() {
        Focs().run(arrayOf("assessment-plugin", insertHistory(table)))

        assertEquals(listOf("/assessment" to json("""{"rules":$rules}""")), received)
    }

    @Test
    fun `application-form-plugin sends assessment, duplicate, then the form whose rules carry both answers`() {
        val form = mapOf("제목" to "웹 서버 신청", "신청자" to "홍길동", "사유" to "오픈", "FOCS-Rules" to table)

        Focs().run(arrayOf("application-form-plugin", insertHistory(form)))

        // Both answers are expected verbatim on every rule, together with action allow.
        val answers = """"complianceResults":{"answeredOn":"/assessment"},"duplicationResult":{"answeredOn":"/duplicate"},"action":"allow""""
        // The form is sent last because it carries the two earlier answers.
        assertEquals(listOf("/assessment", "/duplicate", "/application-form"), received.map { it.first })
        assertEquals(json("""{"title":"웹 서버 신청","applicant":"홍길동","reason":"오픈","type":"firewall","rules":[
            {"name":"web","srcIp":[{"address":"10.0.0.1"},{"address":"10.0.0.2"}],"destIp":[{"address":"10.1.0.1"}],
             "service":[{"formattedValue":"tcp/80"},{"formattedValue":"tcp/443"}],
             "startDate":"2026-01-01T00:00:00+09:00","endDate":"2026-12-31T00:00:00+09:00","key":1,$answers},
            {"name":"db","srcIp":[{"address":"10.0.0.3"}],"destIp":[{"address":"10.1.0.2"}],"service":[{"formattedValue":"tcp/5432"}],
             "startDate":"2026-02-01T00:00:00+09:00","endDate":"2026-03-01T00:00:00+09:00","key":2,$answers}]}"""),
            received[2].second)
    }

    @Test
    fun `application-form-plugin without a rule table sends the form with no rules`() {
        Focs().run(arrayOf("application-form-plugin", insertHistory(mapOf("제목" to "웹 서버 신청"))))

        // Without a FOCS-Rules field, both rule servers still get an empty list, and the missing
        // applicant and reason become empty strings.
        assertEquals(listOf("/assessment" to json("""{"rules":[]}"""), "/duplicate" to json("""{"rules":[]}"""),
            "/application-form" to json("""{"title":"웹 서버 신청","applicant":"","reason":"","rules":[],"type":"firewall"}""")), received)
    }

    @Test
    fun `an id with no row sends nothing`() {
        // No row has id -1, so the run must send nothing.
        Focs().run(arrayOf("duplicate-plugin", "-1"))

        assertEquals(emptyList<Pair<String, Any>>(), received)
    }

    @Test
    fun `a plugin server that answers an error or can't be reached ends the run without an answer`() {
        val historyId = insertHistory(table)
        // The first run reaches the stub but gets 500; after stop, the second run can't connect.
        // Only one request is recorded, and neither run may throw.
        answerStatus = 500
        Focs().run(arrayOf("duplicate-plugin", historyId))
        server.stop(0)
        Focs().run(arrayOf("duplicate-plugin", historyId))

        assertEquals(listOf("/duplicate"), received.map { it.first })
    }
}
