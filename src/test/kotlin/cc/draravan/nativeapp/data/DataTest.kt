/*
 * Checks how DraravanApi.request turns error statuses and unreadable bodies into ApiFailure,
 * against a local JDK HTTP server with three canned replies.
 */
package cc.draravan.nativeapp.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun requestMapsErrorBodiesToApiFailure() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/api/login" -> 401 to """{"error":"invalid_credentials","requestId":"r1"}"""
                "/api/other" -> 409 to """{"error":"odd","message":""}"""
                else -> 200 to "not json"
            }
            // The content length uses the string's length, which equals the byte count only
            // because every body here is ASCII.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val api = DraravanApi("http://127.0.0.1:${server.address.port}")
        try {
            // Each row expects status, code, request id and message. A 200 with a non-JSON body
            // still fails, as invalid_response, and an empty server message is replaced by a text
            // built from the code.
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
