/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): the chat
 * transport the app's ChatRepository calls. It registers devices, relays sealed envelopes (one per
 * recipient device, opaque here: only their routing fields are read), numbers every event with a
 * server sequence, serves sync and history per device address, carries recalls, both-side
 * deletions and read receipts to the other devices, and keeps media ciphertexts by id with their
 * size and SHA-256. Device, recall and media statements are checked against their recoverable
 * secp256k1 signatures.
 */
package cc.draravan.stub

import java.math.BigInteger
import java.time.Duration
import java.time.Instant
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import org.json.JSONObject

// One submitted message: the envelope for each recipient device and what became of it.
private class Posted(
    val recallId: String, val serverSeq: Long, val from: String, val senderId: String, val peerId: String,
    val groupId: String, val acceptedAt: Instant, val copies: MutableMap<String, JSONObject>,
) {
    var recalled = false
    var deletedAt = ""
}

// An entry of one device's stream: a message (through its Posted) or a relayed notice.
private class Event(val seq: Long, val to: String, val posted: Posted?, val notice: JSONObject?)

private class Blob(val bytes: ByteArray, val sha256: String, val recipients: Set<String>)

internal fun chatTransport(server: BackendServer) {
    var seq = 0L
    val posted = mutableListOf<Posted>()
    val events = mutableListOf<Event>()
    val media = mutableMapOf<String, Blob>()
    var relayedDeletions = 0
    var relayedReceipts = 0

    fun accountOf(address: String) = server.device(address)?.let { device -> server.accounts.firstOrNull { it.id == device.accountId } }

    // The caller's own registered device, named by the request.
    fun ownDevice(request: Request, address: String): Account {
        val account = request.account()
        if (server.device(address)?.accountId != account.id) throw Failure(403, "device_not_registered", "本设备尚未启用加密聊天")
        return account
    }

    fun verified(statement: String, signature: String, address: String) {
        if (!signer(statement, signature).equals(address, true)) throw Failure(403, "invalid_signature", "签名无效")
    }

    fun notify(addresses: Collection<String>, notice: JSONObject) {
        seq += 1
        addresses.distinct().forEach { events += Event(seq, it, null, notice) }
    }

    // The message as the device [address] of [viewer] sees it; its envelope only while it stands.
    fun item(message: Posted, viewer: Account, address: String): JSONObject {
        val sender = server.accounts.first { it.id == message.senderId }
        val outgoing = sender.id == viewer.id
        val other = if (outgoing) server.accounts.firstOrNull { it.id == message.peerId } ?: sender else sender
        return obj(
            "type" to "message", "serverSeq" to message.serverSeq, "recallId" to message.recallId,
            "senderAddress" to message.from, "outgoing" to outgoing, "groupId" to message.groupId,
            "peerUid" to if (message.groupId.isNotEmpty()) sender.uid else other.uid,
            "conversationKey" to if (message.groupId.isNotEmpty()) "group:${message.groupId}" else "private:${server.primaryAddress(other)}",
            "acceptedAt" to message.acceptedAt.toString(), "recalled" to message.recalled, "deletedAt" to message.deletedAt,
            "envelope" to if (message.recalled || message.deletedAt.isNotEmpty()) null else message.copies[address],
        )
    }

    // Both-side deletions and published read receipts that Chat.kt accepted go to the other devices.
    fun relay() {
        server.deletions.drop(relayedDeletions).filter { it.text("scope") == "both" }.forEach { deletion ->
            val message = posted.firstOrNull { it.recallId == deletion.text("recallId") && it.from.equals(deletion.text("senderAddress"), true) }
                ?: return@forEach
            message.deletedAt = deletion.text("deletedAt")
            message.copies.clear()
            notify(server.devices.filter { it.accountId == message.senderId || it.accountId == message.peerId }.map { it.address }, obj(
                "type" to "deletion", "recallId" to message.recallId, "senderAddress" to message.from, "deletedAt" to message.deletedAt,
            ))
        }
        relayedDeletions = server.deletions.size
        server.receipts.drop(relayedReceipts).filter { it.optBoolean("publishReceipt") && it.text("conversationKey").startsWith("private:") }.forEach { receipt ->
            val reader = server.accounts.firstOrNull { it.id == receipt.text("accountId") } ?: return@forEach
            val peer = accountOf(receipt.text("conversationKey").removePrefix("private:")) ?: return@forEach
            notify(server.addresses(peer), obj(
                "type" to "receipt", "conversationKey" to "private:${server.primaryAddress(reader)}", "peerUid" to reader.uid,
                "throughServerSeq" to receipt.optLong("throughServerSeq"),
            ))
        }
        relayedReceipts = server.receipts.size
    }

    server.latestSeq = { a, b ->
        posted.filter { it.groupId.isEmpty() && setOf(it.senderId, it.peerId) == setOf(a.id, b.id) }.maxOfOrNull { it.serverSeq } ?: 0L
    }

    // Publishes a device: {address, publicKey, timestamp, nonce, signature}; the address must be the
    // key's, signed by it. The first device of an account becomes its primary address.
    server.route("POST", "/api/chat/devices") { request ->
        val account = request.account()
        val body = request.json
        val address = body.text("address").lowercase()
        val key = runCatching { curve.curve.decodePoint(unhex(body.text("publicKey"))) }.getOrNull()
        if (key == null || addressOf(key) != address) throw Failure(400, "invalid_identity", "设备身份无效")
        verified(statement("DRARAVAN_CHAT_DEVICE_V1", "address" to address, "publicKey" to body.text("publicKey"),
            "timestamp" to body.text("timestamp"), "nonce" to body.text("nonce")), body.text("signature"), address)
        val existing = server.device(address)
        if (existing != null && existing.accountId != account.id) throw Failure(409, "device_conflict", "该设备身份已属于其他账号")
        val identity = obj("address" to address, "publicKey" to body.text("publicKey"))
        if (existing == null) server.devices += Device(account.id, address, identity)
        obj("identity" to identity)
    }

    // Submits one message: {from, peerUid | groupId, recallId, messages: [envelope per device]}.
    // Each envelope must be addressed to a device of the peer, of a group member or of the sender's
    // own account, and name the same sender, id and group. The recall id makes a resend idempotent.
    server.route("POST", "/api/chat/messages") { request ->
        val body = request.json
        val from = body.text("from").lowercase()
        val account = ownDevice(request, from)
        val recallId = body.text("recallId")
        if (!Regex("[0-9a-f-]{36}").matches(recallId)) throw Failure(400, "invalid_message", "消息编号无效")
        posted.firstOrNull { it.recallId == recallId && it.senderId == account.id }?.let { known ->
            return@route obj("message" to obj("recallId" to known.recallId, "serverSeq" to known.serverSeq, "acceptedAt" to known.acceptedAt.toString()))
        }
        val groupId = body.text("groupId")
        val (peerId, allowed) = if (groupId.isNotEmpty()) {
            val group = server.groups.firstOrNull { it.id.equals(groupId, true) } ?: throw Failure(404, "group_not_found", "群组不存在")
            val members = group.members.mapNotNull { server.device(it)?.accountId }.toSet()
            if (account.id !in members) throw Failure(403, "not_group_member", "当前账号不在群组中")
            "" to server.devices.filter { it.accountId in members }.map { it.address }
        } else {
            val peer = server.account(body.text("peerUid")) ?: throw Failure(404, "account_not_found", "未找到该用户")
            if (peer.blocked.containsKey(account.id)) throw Failure(403, "blocked", "对方已将你屏蔽")
            peer.id to (server.addresses(peer) + server.addresses(account))
        }
        val envelopes = body.optJSONArray("messages") ?: throw Failure(400, "invalid_message", "消息为空")
        val copies = linkedMapOf<String, JSONObject>()
        for (index in 0 until envelopes.length()) {
            val envelope = envelopes.optJSONObject(index) ?: throw Failure(400, "invalid_envelope", "消息格式无效")
            val to = envelope.text("to").lowercase()
            if (to !in allowed || envelope.text("from").lowercase() != from || envelope.text("id") != recallId ||
                envelope.text("groupId") != groupId) throw Failure(400, "invalid_envelope", "消息格式无效")
            copies[to] = envelope
        }
        if (copies.isEmpty()) throw Failure(400, "invalid_message", "消息为空")
        seq += 1
        val message = Posted(recallId, seq, from, account.id, peerId, groupId, Instant.now(), copies)
        posted += message
        copies.keys.forEach { events += Event(seq, it, message, null) }
        obj("message" to obj("recallId" to recallId, "serverSeq" to seq, "acceptedAt" to message.acceptedAt.toString()))
    }

    // The device's stream after its cursor: ?address=&after= gives {items, cursor}, at most 200.
    server.route("GET", "/api/chat/sync") { request ->
        val address = request.query["address"].orEmpty().lowercase()
        val account = ownDevice(request, address)
        relay()
        val after = request.query["after"]?.toLongOrNull() ?: 0L
        val mine = events.filter { it.to == address && it.seq > after }.take(200)
        obj(
            "items" to array(mine.map { event -> event.posted?.let { item(it, account, address) } ?: event.notice }),
            "cursor" to (mine.lastOrNull()?.seq ?: after),
        )
    }

    // Older messages of one conversation for the device: ?address=&peerUid= | groupId=&before=.
    server.route("GET", "/api/chat/history") { request ->
        val address = request.query["address"].orEmpty().lowercase()
        val account = ownDevice(request, address)
        relay()
        val groupId = request.query["groupId"].orEmpty()
        val peer = if (groupId.isEmpty()) server.account(request.query["peerUid"].orEmpty()) ?: throw Failure(404, "account_not_found", "未找到该用户") else null
        val before = request.query["before"]?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val older = events.mapNotNull { it.posted?.takeIf { _ -> it.to == address } }.filter {
            it.serverSeq < before && if (peer == null) it.groupId.equals(groupId, true)
            else it.groupId.isEmpty() && setOf(it.senderId, it.peerId) == setOf(account.id, peer.id)
        }.takeLast(50)
        obj("items" to array(older.map { item(it, account, address) }))
    }

    // Recalls a message within 300 s of its acceptance: {address, recallId, senderAddress,
    // timestamp, nonce, signature}; any device of the sending account may recall it.
    server.route("POST", "/api/chat/messages/recall") { request ->
        val body = request.json
        val address = body.text("address").lowercase()
        val account = ownDevice(request, address)
        verified(statement("DRARAVAN_CHAT_RECALL_V1", "address" to body.text("address"), "recallId" to body.text("recallId"),
            "senderAddress" to body.text("senderAddress"), "timestamp" to body.text("timestamp"), "nonce" to body.text("nonce")),
            body.text("signature"), address)
        val message = posted.firstOrNull { it.recallId == body.text("recallId") && it.from.equals(body.text("senderAddress"), true) }
            ?: throw Failure(404, "message_not_found", "消息不存在")
        if (message.senderId != account.id) throw Failure(403, "recall_not_permitted", "只能撤回自己发送的消息")
        if (Duration.between(message.acceptedAt, Instant.now()).seconds > 300) throw Failure(409, "recall_window_expired", "已超过 5 分钟，无法撤回")
        message.recalled = true
        message.copies.clear()
        val recipients = events.filter { it.posted === message }.map { it.to } + server.addresses(account)
        notify(recipients, obj("type" to "recall", "recallId" to message.recallId, "senderAddress" to message.from))
        obj("recall" to obj("recallId" to message.recallId, "recalledAt" to now()))
    }

    // Stores a media ciphertext: the raw body, with X-Draravan-Media-{Id, Address, Scope, PeerUid,
    // GroupId, Sha256, Recipients, Timestamp, Nonce, Signature} carrying the signed upload
    // statement. The body's SHA-256 must equal the signed one; the recipients may download it.
    server.route("POST", "/api/chat/media/upload") { request ->
        fun header(name: String) = request.header("X-Draravan-Media-$name").orEmpty()
        val address = header("Address").lowercase()
        ownDevice(request, address)
        val id = header("Id")
        val hash = sha256(request.bytes)
        if (!Regex("[0-9a-f-]{36}").matches(id) || request.bytes.size !in 17..100_000_000 || hash != header("Sha256")) {
            throw Failure(400, "media_integrity_failed", "媒体完整性校验失败")
        }
        verified(mediaStatement("upload", id, address, header("Scope"), header("PeerUid"), header("GroupId"), hash,
            header("Recipients"), header("Timestamp"), header("Nonce")), header("Signature"), address)
        media[id]?.let { if (it.sha256 != hash) throw Failure(409, "media_conflict", "媒体编号已被使用") }
        media[id] = Blob(request.bytes, hash, header("Recipients").split(',').map { it.lowercase() }.toSet() + address)
        obj("media" to obj("id" to id, "sha256" to hash, "size" to request.bytes.size))
    }

    // Returns a ciphertext to one of its recipients: {id, address, scope, peerUid, groupId, sha256:"",
    // recipients, timestamp, nonce, signature} signed with action "download".
    server.route("POST", "/api/chat/media/download") { request ->
        val body = request.json
        val address = body.text("address").lowercase()
        ownDevice(request, address)
        verified(mediaStatement("download", body.text("id"), address, body.text("scope"), body.text("peerUid"),
            body.text("groupId"), "", body.text("recipients"), body.text("timestamp"), body.text("nonce")), body.text("signature"), address)
        val blob = media[body.text("id")]?.takeIf { address in it.recipients } ?: throw Failure(404, "media_unavailable", "媒体不存在或已删除")
        blob.bytes
    }
}

private fun statement(prefix: String, vararg fields: Pair<String, Any?>): String =
    prefix + fields.joinToString("") { "\n${it.first}:${it.second}" }

private fun mediaStatement(action: String, id: String, address: String, scope: String, peerUid: String, groupId: String,
                           sha256: String, recipients: String, timestamp: String, nonce: String) = statement(
    "DRARAVAN_CHAT_MEDIA_V2", "action" to action, "mediaId" to id, "address" to address, "scope" to scope,
    "peerUid" to peerUid, "groupId" to groupId, "sha256" to sha256, "recipients" to recipients,
    "timestamp" to timestamp, "nonce" to nonce,
)

private val curve = SECNamedCurves.getByName("secp256k1")

private fun unhex(text: String): ByteArray = text.removePrefix("0x").let { value ->
    require(value.length % 2 == 0)
    ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

private fun keccak(bytes: ByteArray): ByteArray =
    KeccakDigest(256).run { update(bytes, 0, bytes.size); ByteArray(32).also { doFinal(it, 0) } }

// "0x" and the last 20 bytes of the Keccak-256 of the uncompressed key without its prefix byte.
private fun addressOf(point: ECPoint): String =
    "0x" + keccak(point.normalize().getEncoded(false).copyOfRange(1, 65)).copyOfRange(12, 32).joinToString("") { "%02x".format(it) }

// The address whose key made the 65-byte (r, s, v) signature over the statement's Keccak-256.
private fun signer(statement: String, signature: String): String = runCatching {
    val bytes = unhex(signature)
    require(bytes.size == 65 && bytes[64].toInt() in 27..28)
    val r = BigInteger(1, bytes.copyOfRange(0, 32))
    val s = BigInteger(1, bytes.copyOfRange(32, 64))
    require(r.signum() > 0 && r < curve.n && s.signum() > 0 && s < curve.n)
    val point = curve.curve.decodePoint(byteArrayOf((bytes[64] - 25).toByte()) + BigIntegers.asUnsignedByteArray(32, r))
    val e = BigInteger(1, keccak(statement.toByteArray(Charsets.UTF_8))).mod(curve.n)
    val inverse = r.modInverse(curve.n)
    addressOf(ECAlgorithms.sumOfTwoMultiplies(curve.g, curve.n.subtract(e).multiply(inverse).mod(curve.n), point, s.multiply(inverse).mod(curve.n)))
}.getOrDefault("")
