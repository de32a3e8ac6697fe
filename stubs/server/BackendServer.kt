/*
 * A replacement for the app's backend, for tests and the start command: an HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that answers the app's /api/... paths from state kept in
 * memory (accounts, sessions, friends, chat, groups, posts, calls, meetings, AI jobs). It is a
 * stand-in written from what the app sends and reads, not the real service.
 *
 *   val server = BackendServer().start()   // a free port on 127.0.0.1
 *   server.url                             // "http://127.0.0.1:<port>", the app's "server" setting
 *   server.emailCode("a@b.example")        // the last verification code "mailed" to that address
 *   server.stop()
 *
 * Routing hook, for handlers in other files of this package:
 *
 *   server.route("POST", "/api/chat/things/{id}") { request -> ... }
 *
 * - `{name}` matches one path segment; read it as `request.params["name"]`. The query string is in
 *   `request.query`, the body in `request.json` (a JSONObject, `{}` when empty) or `request.bytes`,
 *   headers in `request.header("X-Draravan-Media-...")`.
 * - `request.account()` is the account of the Bearer session; it throws the app's 401 codes
 *   (authentication_required, invalid_session, session_replaced) when there is none.
 *   `server.account(uidOrId)` finds any account by uid or id.
 * - A handler returns a JSONObject (200), a ByteArray (200 application/octet-stream) or a Reply
 *   (any status, type, or a stream written outside the lock). To refuse, throw
 *   `Failure(status, code, message)`: it becomes `{error, message, requestId}` as DraravanApi reads it.
 * - Handlers run one at a time under the server's lock, so state needs no further locking.
 *   A long poll calls `server.await(millis)`, which releases the lock until a later POST, PUT,
 *   PATCH or DELETE has been handled or the time is up.
 * - A non-blank `Idempotency-Key` header replays the first successful answer for the same method and path.
 * - The chat transport's routes are registered by `chatTransport(server)` in ChatTransport.kt.
 *
 * State shared between the files: `server.accounts` (with each Account's friends and blocks),
 * `server.sessions`, `server.devices` (chat devices: the transport registers them; devices/{uid},
 * identities, groups and the social feed read them), `server.groups` (members and admins are
 * device addresses), `server.deletions` and `server.receipts` (accepted statements, for sync to
 * relay) and `server.latestSeq` (set by the transport; auto-delete clears through it).
 * A test may set `Account.blueActive` (membership) or `server.features[key] = false` itself.
 */
package cc.draravan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Failure(val status: Int, val code: String, message: String = code) : Exception(message)

class Reply(
    val status: Int = 200,
    val type: String = "application/json",
    val bytes: ByteArray = ByteArray(0),
    val stream: ((OutputStream) -> Unit)? = null,
)

class Request(
    private val server: BackendServer,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    private val headers: com.sun.net.httpserver.Headers,
    val bytes: ByteArray,
) {
    val json: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Failure(400, "invalid_json", "请求格式不正确") }
    }

    fun header(name: String): String? = headers.getFirst(name)

    val token: String get() = header("Authorization").orEmpty().removePrefix("Bearer ").trim()

    fun account(): Account = server.sessionAccount(token)

    fun accountOrNull(): Account? = runCatching { account() }.getOrNull()
}

class Session(val token: String, val accountId: String, var replaced: Boolean = false)

class Account(val id: String, val uid: String, var username: String, var email: String, var password: String) {
    var nickname = username
    var bio = ""
    var avatarDataUrl = ""
    var coverPreset = "dusk"
    var coverImage = ""
    var coverRevision = 1
    var profileSetupRequired = true
    var readReceipts = true
    var totpSecret = ""
    var pendingTotpSecret = ""
    var backupCodes = listOf<String>()
    var recoveryKey = ""
    var closureRequestedAt: Instant? = null
    var blueActive = false
    var moderator = false
    var lastSeen: Instant? = null
    val friends = mutableMapOf<String, String>() // account id -> remark
    val blocked = linkedMapOf<String, Instant>() // account id -> when
    val createdAt: Instant = Instant.now()

    // The public card that friends, requests, lookups and posts show.
    fun card(): JSONObject = obj(
        "id" to id, "uid" to uid, "username" to username, "nickname" to nickname, "displayName" to nickname,
        "avatarDataUrl" to avatarDataUrl, "profile" to obj("nickname" to nickname, "avatarDataUrl" to avatarDataUrl),
    )
}

/** A chat device as it published itself: [identity] is kept as sent and carries its `address`. */
class Device(val accountId: String, val address: String, var identity: JSONObject, val registeredAt: Instant = Instant.now())

class Group(val id: String, val groupUid: String, var name: String, var owner: String) {
    val admins = linkedSetOf<String>()
    val members = linkedSetOf<String>() // device addresses, the owner's included
    val pending = linkedMapOf<String, Instant>() // addresses asking to join
    val muted = linkedMapOf<String, Instant>() // member addresses silenced until then
    var avatarDataUrl = ""
    var announcement = ""
    var inviteToken = ""
    var inviteExpiresAt: Instant? = null
    val createdAt: Instant = Instant.now()
}

class BackendServer {
    private class Route(val method: String, val parts: List<String>, val handler: (Request) -> Any)

    private val routes = mutableListOf<Route>()
    private val lock = Object()
    private val idempotent = mutableMapOf<String, Any>()
    private var http: HttpServer? = null
    internal val random = SecureRandom()
    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, Session>()
    internal val mail = mutableMapOf<String, String>()
    val devices = mutableListOf<Device>()
    val groups = mutableListOf<Group>()
    val deletions = mutableListOf<JSONObject>() // accepted deletion statements, for sync to relay
    val receipts = mutableListOf<JSONObject>() // read receipts, for sync to relay

    /** Product features by key; every one is on unless a test turns it off. */
    val features = linkedMapOf("chat" to true, "groups" to true, "social" to true)
    internal val releases = mutableListOf<Release>()

    /** The newest server sequence number between two accounts' private conversation; the chat transport sets it. */
    var latestSeq: (Account, Account) -> Long = { _, _ -> 0L }

    init {
        accounts(this)
        friends(this)
        chatEndpoints(this)
        chatTransport(this)
        social(this)
        calls(this)
        meetings(this)
        ai(this)
        payments(this)
        config(this)
    }

    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    /** The last verification code sent to [email], as the mail would carry it. */
    fun emailCode(email: String): String? = synchronized(lock) { mail[email.trim().lowercase()] }

    /** Publishes an app release: the update manifest then names it and serves its APK. */
    fun publishRelease(packageName: String, versionCode: Long, versionName: String, apk: ByteArray, minSdk: Int = 24, notes: String = "") {
        synchronized(lock) { releases += Release(packageName, versionCode, versionName, minSdk, apk, notes) }
    }

    fun route(method: String, pattern: String, handler: (Request) -> Any) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** Releases the lock for up to [millis] or until a state-changing request has been handled. */
    fun await(millis: Long) {
        if (millis > 0) lock.wait(millis)
    }

    fun account(key: String): Account? =
        accounts.firstOrNull { it.uid.equals(key, true) || it.id == key }

    fun device(address: String): Device? = devices.firstOrNull { it.address.equals(address, true) }

    /** The account's first registered device address: the one its private conversations are keyed by. */
    fun primaryAddress(account: Account): String = devices.firstOrNull { it.accountId == account.id }?.address.orEmpty()

    fun addresses(account: Account): List<String> = devices.filter { it.accountId == account.id }.map { it.address }

    fun sessionAccount(token: String): Account {
        if (token.isBlank()) throw Failure(401, "authentication_required", "请先登录")
        val session = sessions[token] ?: throw Failure(401, "invalid_session", "登录已失效，请重新登录")
        if (session.replaced) throw Failure(401, "session_replaced", "账号已在其他设备登录")
        val account = accounts.firstOrNull { it.id == session.accountId } ?: throw Failure(401, "invalid_session", "登录已失效，请重新登录")
        return account.also { it.lastSeen = Instant.now() }
    }

    fun newSession(account: Account): String {
        val token = hex(32)
        sessions[token] = Session(token, account.id)
        return token
    }

    fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun handle(exchange: HttpExchange) {
        val requestId = exchange.requestHeaders.getFirst("X-Request-Id").orEmpty()
        val reply = try {
            val path = exchange.requestURI.rawPath
            val query = parseQuery(exchange.requestURI.rawQuery)
            val method = exchange.requestMethod.uppercase()
            val bytes = exchange.requestBody.readBytes()
            synchronized(lock) {
                val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
                var pathKnown = false
                var found: Pair<Route, Map<String, String>>? = null
                // Literal segments win over parameters.
                for (route in routes.sortedBy { route -> route.parts.count { it.startsWith("{") } }) {
                    val params = match(route.parts, segments) ?: continue
                    pathKnown = true
                    if (route.method == method) {
                        found = route to params
                        break
                    }
                }
                val (route, params) = found ?: throw if (pathKnown) Failure(405, "method_not_allowed") else Failure(404, "not_found", "接口不存在")
                val request = Request(this, method, path, query, params, exchange.requestHeaders, bytes)
                val key = request.header("Idempotency-Key")?.takeIf { it.isNotBlank() }?.let { "$method $path ${request.token} $it" }
                val result = key?.let { idempotent[it] } ?: route.handler(request).also { if (key != null) idempotent[key] = it }
                if (method != "GET") lock.notifyAll()
                when (result) {
                    is Reply -> result
                    is ByteArray -> Reply(type = "application/octet-stream", bytes = result)
                    is JSONObject -> Reply(bytes = result.toString().toByteArray())
                    else -> error("unexpected handler result")
                }
            }
        } catch (failure: Failure) {
            Reply(failure.status, bytes = obj("error" to failure.code, "message" to failure.message, "requestId" to requestId).toString().toByteArray())
        } catch (error: Exception) {
            Reply(500, bytes = obj("error" to "internal_error", "message" to error.toString(), "requestId" to requestId).toString().toByteArray())
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        val stream = reply.stream
        if (stream != null) {
            exchange.responseHeaders.set("Cache-Control", "no-cache")
            exchange.sendResponseHeaders(reply.status, 0)
            runCatching { stream(exchange.responseBody) }
        } else {
            exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            exchange.responseBody.write(reply.bytes)
        }
    }

    /** Runs [block] under the server's lock, for streams that read state after their handler returned. */
    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    private fun match(parts: List<String>, segments: List<String>): Map<String, String>? {
        if (parts.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part.startsWith("{") && part.endsWith("}")) params[part.substring(1, part.length - 1)] = segment
            else if (part != segment) return null
        }
        return params
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

/** A JSON object of the pairs; a null value leaves its key out (the app reads absent and null alike). */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> if (value != null) put(key, value) }
}

fun array(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun uuid(): String = UUID.randomUUID().toString()

fun now(): String = Instant.now().toString()
