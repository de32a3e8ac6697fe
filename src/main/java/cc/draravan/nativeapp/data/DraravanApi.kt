/*
 * Wraps one OkHttp client and two derived clients to call the Draravan HTTP API from coroutines:
 * JSON requests, byte and file uploads, verified file downloads, in-memory downloads and a
 * server-sent event stream for AI jobs. Most calls build their request through `builder`, which
 * pins the URL to the base origin and adds the shared headers; `request` builds its own. Calls
 * then go through `execute`, which suspends on an enqueued call and retries GET once.
 * `executeOnce` picks the client by path: media paths get long timeouts and everything else a
 * short one. The event stream calls the base client directly. Non-success responses become
 * `ApiFailure` with the server's error code and request id when the body parses.
 */
package cc.draravan.nativeapp.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject

/**
 * The default client never follows redirects and never retries on connection failure itself, so
 * any retry comes only from `execute`; `callTimeout` caps each whole call at 110 s, including
 * reading the body.
 */
class DraravanApi(
    val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .callTimeout(110, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
) {
    /**
     * Built from `client`, so it keeps the redirect and retry settings and shares the connection
     * pool, but allows up to 15 minutes per call for large transfers.
     */
    private val mediaClient = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
    /**
     * Same base settings, but a whole call is cut off after 25 s.
     */
    private val interactiveClient = client.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    // GET requests are retried once after an I/O failure; other methods fail immediately.
    private suspend fun execute(request: Request): Response {
        return try {
            executeOnce(request)
        } catch (error: IOException) {
            // A cancelled coroutine throws here instead of retrying, so cancellation is never
            // masked by a second attempt.
            currentCoroutineContext().ensureActive()
            if (request.method != "GET") {
                throw error
            }
            executeOnce(request)
        }
    }

    /**
     * Bridges OkHttp's callback API to a suspension; the first matching branch wins, so a path
     * like "/api/ai/media" goes to `mediaClient`, and any path merely containing "/media" does
     * too.
     */
    private suspend fun executeOnce(request: Request): Response = suspendCancellableCoroutine { continuation ->
        // Media transfers get long timeouts, AI calls the base client, everything else the short interactive one.
        val requestClient = when {
            request.url.encodedPath.contains("/media") -> mediaClient
            request.url.encodedPath.startsWith("/api/ai/") -> client
            else -> interactiveClient
        }
        val call = requestClient.newCall(request)
        // Cancelling the call makes OkHttp report `onFailure`; the `isActive` check below stops
        // that late failure from resuming an already-cancelled continuation.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) {
                    continuation.resumeWithException(IOException("网络连接中断，请重试", error))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled while the response was in flight, the handler
                // closes the response so its connection is not leaked.
                continuation.resume(response) { _, response, _ -> response.close() }
            }
        })
    }

    private fun builder(path: String, token: String): Request.Builder {
        require(path.startsWith("/api/") && !path.contains("..")) { "Invalid API path" }
        val base = baseUrl.toHttpUrl()
        val url = base.resolve(path) ?: error("Invalid API URL")
        require(
            url.host == base.host &&
                url.scheme == base.scheme &&
                url.port == base.port
        )
        return Request.Builder().url(url)
            .header("X-Draravan-Client-Type", "mobile")
            .header("X-Request-Id", "req-android-${UUID.randomUUID()}")
            .also {
                if (path.startsWith("/api/ai/")) {
                    it.header("X-Draravan-AI-Experience", "android-free-1")
                }
            }
            .also { if (token.isNotBlank()) it.header("Authorization", "Bearer $token") }
    }

    /**
     * Opens the event stream on the base client, with no retry, and emits each parsed event;
     * `jobId` must be exactly 64 lowercase hex characters, and the conflated buffer means a slow
     * collector only sees the most recent event.
     */
    fun aiEvents(token: String, jobId: String): Flow<JSONObject> = callbackFlow {
        require(Regex("[a-f0-9]{64}").matches(jobId))
        val call = client.newCall(
            builder("/api/ai/jobs/$jobId/events", token)
                .header("Accept", "text/event-stream")
                .get()
                .build()
        )
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) { close(error) }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-success status or any content type other than an event stream
                        // fails the flow before any byte is read.
                        if (!it.isSuccessful || !(it.header("Content-Type") ?: "").startsWith("text/event-stream")) {
                            error("AI 实时连接暂不可用")
                        }
                        val source = it.body?.byteStream() ?: error("AI 实时响应为空")
                        val parser = AIJobEventParser(jobId)
                        val buffer = ByteArray(8 * 1024)
                        // Bytes go to the parser one at a time, and it returns an event only when
                        // one is complete; reading stops as soon as the channel is closed for
                        // sending.
                        while (!isClosedForSend) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            for (index in 0 until read) {
                                val event = parser.consume(buffer[index].toInt() and 0xff) ?: continue
                                // A failed `trySend` leaves the byte loop; the outer loop then
                                // ends if the channel has been closed.
                                if (!trySend(event).isSuccess) break
                                // A terminal status ends the stream.
                                if (event.str("status") !in setOf("running", "queued", "cancelling")) {
                                    close()
                                    return
                                }
                            }
                        }
                        // End of the stream without a terminal status still completes the flow
                        // normally.
                        close()
                    }
                } catch (error: Exception) {
                    // Any exception, including the status and content-type failures above, closes
                    // the flow with that error, so the collector receives it.
                    close(error)
                }
            }
        })
        // When the collector stops or the flow closes, the HTTP call is cancelled and the reading
        // loop ends.
        awaitClose { call.cancel() }
    }.buffer(Channel.CONFLATED)

    /**
     * Sends an in-memory byte array as a POST body; the array is capped at 100,000,000 bytes
     * before anything is sent.
     */
    suspend fun upload(
        path: String,
        token: String,
        bytes: ByteArray,
        headers: Map<String, String>,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> }
    ): JSONObject = withContext(Dispatchers.IO) {
        require(bytes.size <= 100_000_000) { "文件不能超过约 100 MB" }
        // `writeTo` runs on an OkHttp thread, so the caller's context is captured here to let the
        // body check for cancellation of the calling coroutine.
        val coroutineContext = currentCoroutineContext()
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                var written = 0
                progress(0L, bytes.size.toLong())
                while (written < bytes.size) {
                    coroutineContext.ensureActive()
                    // Writes in 64 KiB chunks with a progress call after each, e.g. 150,000 bytes
                    // gives 65,536, 65,536 and 18,928.
                    val count = minOf(64 * 1024, bytes.size - written)
                    sink.write(bytes, written, count)
                    written += count
                    progress(written.toLong(), bytes.size.toLong())
                }
            }
        }
        val requestBuilder = builder(path, token).post(body)
        // Only `X-Draravan-Media-` headers are accepted; any other name throws before the request
        // is built.
        headers.forEach { (name, value) ->
            require(name.startsWith("X-Draravan-Media-"))
            requestBuilder.header(name, value)
        }
        execute(requestBuilder.build()).use { response ->
            val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                throw ApiFailure(response.code, payload.str("error"), payload.str("requestId"), "媒体上传失败：${payload.str("error", "request_failed")}")
            }
            payload
        }
    }

    suspend fun uploadFile(
        path: String,
        token: String,
        file: File,
        headers: Map<String, String>,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> }
    ): JSONObject = withContext(Dispatchers.IO) {
        // The length is read once up front and must be between 17 and 100,000,000 bytes; the
        // checks while streaming compare against this value.
        val byteSize = file.length()
        require(file.isFile && byteSize in 17..100_000_000)
        val coroutineContext = currentCoroutineContext()
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = byteSize
            override fun writeTo(sink: BufferedSink) {
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    progress(0L, byteSize)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // Fails if the file grew after its length was read, so the body never
                        // exceeds the declared content length.
                        check(written <= byteSize) { "加密附件长度已变化" }
                        sink.write(buffer, 0, count)
                        progress(written, byteSize)
                    }
                    // Fails if the file ended early, which would otherwise send fewer bytes than
                    // declared.
                    check(written == byteSize) { "加密附件尚未完整保存" }
                }
            }
        }
        val requestBuilder = builder(path, token).post(body)
        headers.forEach { (name, value) ->
            require(name.startsWith("X-Draravan-Media-"))
            requestBuilder.header(name, value)
        }
        execute(requestBuilder.build()).use { response ->
            val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                throw ApiFailure(response.code, payload.str("error"), payload.str("requestId"), "媒体上传失败：${payload.str("error", "request_failed")}")
            }
            payload
        }
    }

    /**
     * Streams a POSTed download to `destination` while hashing it, then accepts it only if the
     * byte count and lowercase hex SHA-256 both match the expected values.
     */
    suspend fun downloadFile(
        path: String,
        token: String,
        body: JSONObject,
        destination: File,
        expectedBytes: Long,
        expectedSha256: String
    ) = withContext(Dispatchers.IO) {
        require(expectedBytes in 17..100_000_000 && expectedSha256.matches(Regex("[a-f0-9]{64}")))
        // Any failure after the request starts removes the partially written destination.
        try {
            val request = builder(path, token)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            execute(request).use { response ->
                if (!response.isSuccessful) {
                    val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                    throw ApiFailure(response.code, payload.str("error"), payload.str("requestId"), "媒体下载失败：${payload.str("error", "media_unavailable")}")
                }
                val stream = response.body ?: error("媒体为空")
                val contentLength = stream.contentLength()
                // A length of -1 means unknown, and then only the streamed total is checked; a
                // declared length that differs fails before any write.
                check(contentLength < 0 || contentLength == expectedBytes) { "媒体长度校验失败" }
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                stream.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            // Stops as soon as the stream passes the expected size instead of
                            // writing the excess.
                            check(total <= expectedBytes) { "媒体超过安全大小限制" }
                            digest.update(buffer, 0, count)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // Each byte is printed as two lowercase hex digits, matching the format required
                // of `expectedSha256`.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                check(total == expectedBytes && actual == expectedSha256) { "媒体完整性校验失败" }
                // Cancellation that arrives after verification still throws, so the catch below
                // deletes the file.
                currentCoroutineContext().ensureActive()
            }
        } catch (error: Throwable) {
            // Catching `Throwable` covers cancellation too, so a partial or unverified file is
            // removed before the error is rethrown.
            destination.delete()
            throw error
        }
    }

    /**
     * Reads the whole response into memory, with no expected size or hash to check against.
     */
    suspend fun download(path: String, token: String, body: JSONObject): ByteArray = withContext(Dispatchers.IO) {
        val request = builder(path, token)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        execute(request).use { response ->
            if (!response.isSuccessful) {
                val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                // Unlike `downloadFile`, a missing error code is reported as "media_unavailable"
                // instead of an empty code.
                throw ApiFailure(response.code, payload.str("error", "media_unavailable"), payload.str("requestId"), "媒体下载失败：${payload.str("error", "media_unavailable")}")
            }
            val stream = response.body?.byteStream() ?: error("媒体为空")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                // The check runs before writing, e.g. 99,995,000 buffered plus 8,192 read exceeds
                // 100,000,000 and throws.
                if (output.size() + count > 100_000_000) error("媒体超过安全大小限制")
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }

    /**
     * Builds its own request, not through `builder`: it adds `Accept: application/json` and
     * compares only the host with the base URL; GET has no body, and any other method sends `body`
     * or "{}".
     */
    suspend fun request(path: String, token: String = "", method: String = "GET", body: JSONObject? = null, idempotency: String? = null, meetingProof: String? = null): JSONObject = withContext(Dispatchers.IO) {
        require(path.startsWith("/api/") && !path.contains("..")) { "Invalid API path" }
        val url = baseUrl.toHttpUrl().resolve(path) ?: error("Invalid API URL")
        require(url.host == baseUrl.toHttpUrl().host)
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-Draravan-Client-Type", "mobile")
            .header("X-Request-Id", "req-android-${UUID.randomUUID()}")
            .also { if (token.isNotBlank()) it.header("Authorization", "Bearer $token") }
            .also { if (path.startsWith("/api/ai/")) it.header("X-Draravan-AI-Experience", "android-free-1") }
            .also { if (idempotency != null) it.header("Idempotency-Key", idempotency) }
            .also {
                if (!meetingProof.isNullOrBlank()) {
                    // The proof header is allowed only on the lifecycle path, ignoring any query
                    // string, and must be exactly 43 characters of letters, digits, "_" or "-".
                    require(path.substringBefore('?') == "/api/meetings/lifecycle")
                    require(meetingProof.matches(Regex("[A-Za-z0-9_-]{43}")))
                    it.header("X-Draravan-Meeting-Proof", meetingProof)
                }
            }
            .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())).build()
        execute(request).use { response ->
            val text = response.body?.string()
            // Parsing happens before the status check, so even a successful response with an empty
            // or non-JSON body throws an `invalid_response` failure.
            val payload = try { JSONObject(text.orEmpty()) } catch (_: Exception) {
                throw ApiFailure(response.code, "invalid_response", "", "服务返回格式不兼容，请重试")
            }
            if (!response.isSuccessful) {
                val code = payload.str("error", "request_failed")
                // Known codes map to fixed user messages; any other code uses the server's
                // `message`, or a generic text that includes the code when that is blank.
                val friendly = when (code) {
                    "invalid_credentials" -> "账号、密码或验证码不正确"
                    "totp_required" -> "请输入验证器代码"
                    "authentication_required" -> "登录已失效，请重新登录"
                    "session_replaced" -> "登录已失效，请重新登录"
                    "invalid_username" -> "账号需为 4–24 位，以小写字母开头，可含数字和下划线"
                    "weak_password" -> "密码需 8–200 位，并包含字母和数字"
                    "rate_limited" -> "操作过于频繁，请稍后重试"
                    "deposit_scanner_stale" -> "到账服务暂不可用，请勿转账"
                    "deposit_scanner_degraded" -> "到账服务暂不可用，请勿转账"
                    "feature_disabled" -> "此功能暂时暂停，历史查看和安全操作仍可使用"
                    "ai_quota_exhausted" -> "本期额度已用完，请等待重置"
                    else -> payload.str("message").ifBlank { "请求失败：$code" }
                }
                // The code is appended in parentheses so the user-facing message still shows which
                // error the server sent.
                throw ApiFailure(response.code, code, payload.str("requestId"), "$friendly ($code)")
            }
            payload
        }
    }
}
