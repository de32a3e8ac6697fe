package cc.draravan.nativeapp.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private fun feed(parser: AIJobEventParser, text: String): List<JSONObject> =
        text.toByteArray().toList().mapNotNull { parser.consume(it.toInt() and 0xff) }

    @Test
    fun eventParserFramesEvents() {
        val parser = AIJobEventParser("a1")
        assertTrue(feed(parser, "event: job\ndata: {\"status\":\"running\",").isEmpty())
        val events = feed(parser, "\r\ndata: \"jobId\":\"a1\"}\r\n\r\n: comment\n\ndata: {\"jobId\":\"b2\",\"status\":\"running\"}\n\n")
        assertEquals(1, events.size)
        assertEquals("job", events[0].str("type"))
        assertEquals("running", events[0].str("status"))
        // An incomplete event is held back until its blank line.
        assertTrue(feed(parser, "data: {\"type\":\"final\",\"status\":\"completed\"}\n").isEmpty())
        assertEquals("final", feed(parser, "\n").single().str("type"))
    }

    @Test
    fun vaultKeepsValuesAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        SecretStore(app).put("session", "token-1")
        assertEquals("token-1", PrivateStore(app).get("session"))
        assertEquals(DEFAULT_SERVER, PrivateStore(app).server())
        PrivateStore(app).put("session", null)
        assertNull(SecretStore(app, "native-app").get("session"))
    }

    @Test
    fun helpersFallBackOnMissingOrMistypedFields() {
        val value = JSONObject("""{"a":"x","n":7,"o":{"k":"v"},"l":[{"i":1},"s"],"z":null,"nickname":""}""")
        assertEquals("x", value.str("a"))
        assertEquals("7", str(value, "n"))
        assertEquals("d", value.str("o", "d"))
        assertEquals("d", value.str("z", "d"))
        assertNull(value.map("a"))
        assertEquals("v", map(value, "o").str("k"))
        assertEquals(1, value.list("l").size)
        assertTrue(list(value, "o").isEmpty())
        assertEquals("UID 9", JSONObject("""{"uid":"9","nickname":" "}""").name())
        assertEquals("""{"a":1}""", obj("a" to 1, "b" to null).toString())
    }

    @Test
    fun requestMapsErrorBodiesToApiFailure() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/api/login" -> 401 to """{"error":"invalid_credentials","requestId":"r1"}"""
                "/api/other" -> 409 to """{"error":"odd","message":""}"""
                else -> 200 to "not json"
            }
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val api = DraravanApi("http://127.0.0.1:${server.address.port}")
        try {
            for ((path, expected) in listOf(
                "/api/login" to listOf("401", "invalid_credentials", "r1", "账号、密码或验证码不正确 (invalid_credentials)"),
                "/api/other" to listOf("409", "odd", "", "请求失败：odd (odd)"),
                "/api/plain" to listOf("200", "invalid_response", "", "服务返回格式不兼容，请重试")
            )) {
                try {
                    api.request(path)
                    fail(path)
                } catch (error: ApiFailure) {
                    assertEquals(expected, listOf(error.status.toString(), error.code, error.requestId, error.message))
                }
            }
        } finally {
            server.stop(0)
        }
    }
}
