/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): the chat
 * endpoints the app calls by literal path (devices and identities by address, deletion statements,
 * read receipts, typing activity, auto-delete policies) and groups. Envelopes, sync, history and
 * media are the chat transport's (ChatTransport.kt); both share the server's devices and groups.
 */
package cc.draravan.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

private class AutoDelete {
    var revision = 0
    var days = 0
    var status = "off"
    var activatedAt: Instant? = null
    var expiresAt: Instant? = null
    var updatedAt = ""
    var updatedByUid = ""
    var lastClearedAt = ""
    var clearedThroughSeq = 0L
}

private class Activity(val state: String, val sequence: Long, val expiresAt: Instant)

internal fun chatEndpoints(server: BackendServer) {
    val policies = mutableMapOf<Set<String>, AutoDelete>()
    val activity = mutableMapOf<Pair<String, String>, Activity>() // (from account, to account)

    fun peer(uid: String) = server.account(uid) ?: throw Failure(404, "account_not_found", "未找到该用户")

    fun ownAddress(account: Account, address: String) {
        if (server.device(address)?.accountId != account.id) throw Failure(403, "device_not_registered", "本设备尚未启用加密聊天")
    }

    server.route("GET", "/api/chat/devices/{uid}") { request ->
        val account = request.account()
        val peer = peer(request.params.getValue("uid"))
        if (peer.blocked.containsKey(account.id)) throw Failure(403, "blocked", "对方已将你屏蔽")
        obj(
            "uid" to peer.uid, "primaryAddress" to server.primaryAddress(peer),
            "identities" to array(server.devices.filter { it.accountId == peer.id }.map { it.identity }),
            "senderIdentities" to array(server.devices.filter { it.accountId == account.id && peer.id != account.id }.map { it.identity }),
        )
    }

    server.route("GET", "/api/chat/identity/{member}") { request ->
        val device = server.device(request.params.getValue("member")) ?: throw Failure(404, "identity_not_found", "该成员尚未启用加密聊天")
        val owner = server.accounts.first { it.id == device.accountId }
        obj("identity" to JSONObject(device.identity.toString()).put("uid", owner.uid).put("nickname", owner.nickname)
            .put("username", owner.username).put("avatarDataUrl", owner.avatarDataUrl))
    }

    server.route("GET", "/api/chat/deletion/config") {
        it.account()
        obj("version" to 1, "self" to true, "both" to true, "bothAuthority" to "sender_server_verified", "bothWindowSeconds" to null)
    }

    server.route("POST", "/api/chat/messages/delete") { request ->
        val account = request.account()
        val body = request.json
        ownAddress(account, body.text("address"))
        val scope = body.text("scope")
        if (scope !in setOf("self", "both") || body.text("recallId").isBlank() || body.text("operationId").isBlank()) throw Failure(400, "invalid_deletion", "删除请求无效")
        // Only the sender's own account may delete for both sides.
        if (scope == "both" && server.device(body.text("senderAddress"))?.accountId != account.id) throw Failure(403, "deletion_not_permitted", "只能为双方删除自己发送的消息")
        val deletion = obj(
            "operationId" to body.text("operationId"), "scope" to scope, "recallId" to body.text("recallId"),
            "senderAddress" to body.text("senderAddress"), "peerUid" to body.text("peerUid"), "address" to body.text("address"),
            "accountId" to account.id, "deletedAt" to now(),
        )
        server.deletions += deletion
        obj("deletion" to deletion)
    }

    server.route("POST", "/api/chat/receipts/read") { request ->
        val account = request.account()
        val body = request.json
        ownAddress(account, body.text("address"))
        val key = body.text("conversationKey")
        if (!key.startsWith("private:") && !key.startsWith("group:")) throw Failure(400, "invalid_conversation", "会话无效")
        val receipt = obj(
            "accountId" to account.id, "address" to body.text("address"), "conversationKey" to key,
            "throughServerSeq" to body.optLong("throughServerSeq"), "publishReceipt" to body.optBoolean("publishReceipt"), "readAt" to now(),
        )
        server.receipts += receipt
        obj("receipt" to receipt)
    }

    server.route("GET", "/api/chat/activity") { request ->
        val account = request.account()
        val peer = peer(request.query["peerUid"].orEmpty())
        val now = Instant.now()
        val current = activity[peer.id to account.id]?.takeIf { it.expiresAt.isAfter(now) }
        obj(
            "supported" to true, "serverTime" to now.toString(),
            "activity" to obj("state" to (current?.state ?: "idle"), "expiresAt" to (current?.expiresAt ?: now).toString()),
        )
    }

    server.route("POST", "/api/chat/activity") { request ->
        val account = request.account()
        val peer = peer(request.json.text("peerUid"))
        val state = request.json.text("state")
        if (state !in setOf("idle", "typing", "recording")) throw Failure(400, "invalid_activity", "状态无效")
        val sequence = request.json.optLong("sequence")
        val previous = activity[account.id to peer.id]
        if (previous == null || sequence >= previous.sequence || previous.expiresAt.isBefore(Instant.now())) {
            activity[account.id to peer.id] = Activity(state, sequence, Instant.now().plusMillis(if (state == "idle") 0 else 3_000))
        }
        obj("accepted" to true)
    }

    fun autoDelete(account: Account, peerUid: String): JSONObject {
        val peer = peer(peerUid)
        val policy = policies.getOrPut(setOf(account.id, peer.id)) { AutoDelete() }
        val now = Instant.now()
        val expires = policy.expiresAt
        // A scheduled clear runs once when due: everything up to the latest message goes.
        if (policy.status == "scheduled" && expires != null && !now.isBefore(expires)) {
            policy.revision += 1
            policy.status = "cleared"
            policy.days = 0
            policy.activatedAt = null
            policy.expiresAt = null
            policy.lastClearedAt = expires.toString()
            policy.clearedThroughSeq = maxOf(policy.clearedThroughSeq, server.latestSeq(account, peer))
        }
        return obj(
            "version" to 1, "serverTime" to now.toString(),
            "capability" to obj("version" to 1, "semantics" to "conversation_once", "days" to array(listOf(0, 1, 7, 30))),
            "policy" to obj(
                "peerUid" to peerUid, "revision" to policy.revision, "clearedThroughSeq" to policy.clearedThroughSeq,
                "days" to policy.days, "status" to policy.status,
                "activatedAt" to policy.activatedAt?.toString().orEmpty(), "expiresAt" to policy.expiresAt?.toString().orEmpty(),
                "updatedAt" to policy.updatedAt, "updatedByUid" to policy.updatedByUid, "lastClearedAt" to policy.lastClearedAt,
            ),
        )
    }

    server.route("GET", "/api/chat/conversations/{peerUid}/auto-delete") { request ->
        autoDelete(request.account(), request.params.getValue("peerUid"))
    }

    server.route("PUT", "/api/chat/conversations/{peerUid}/auto-delete") { request ->
        val account = request.account()
        val peer = peer(request.params.getValue("peerUid"))
        autoDelete(account, peer.uid)
        val policy = policies.getValue(setOf(account.id, peer.id))
        val days = request.json.optInt("days", -1)
        if (request.json.optInt("version") != 1 || days !in listOf(0, 1, 7, 30)) throw Failure(400, "invalid_auto_delete", "自动清理设置无效")
        if (request.json.optInt("expectedRevision", -1) != policy.revision) throw Failure(409, "auto_delete_revision_conflict", "设置已被更新，请刷新后重试")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        policy.revision += 1
        policy.days = days
        policy.status = if (days == 0) "off" else "scheduled"
        policy.activatedAt = if (days == 0) null else now
        policy.expiresAt = if (days == 0) null else now.plusSeconds(days * 86_400L)
        policy.updatedAt = now.toString()
        policy.updatedByUid = account.uid
        autoDelete(account, request.params.getValue("peerUid"))
    }

    groups(server)
}

private fun groups(server: BackendServer) {
    fun view(group: Group, viewer: Account): JSONObject {
        val own = server.addresses(viewer)
        val role = if (group.owner in own) "owner" else if (group.admins.any { it in own }) "admin" else "member"
        val manager = role != "member"
        return obj(
            "id" to group.id, "groupUid" to group.groupUid, "uid" to group.groupUid, "username" to group.groupUid,
            "name" to group.name, "nickname" to group.name, "avatarDataUrl" to group.avatarDataUrl,
            "owner" to group.owner, "admins" to array(group.admins), "members" to array(group.members), "memberCount" to group.members.size, "role" to role,
            "announcement" to group.announcement, "createdAt" to group.createdAt.toString(),
            "pending" to array(if (manager) group.pending.keys else emptyList()),
            "muted" to array(group.muted.filterValues { it.isAfter(Instant.now()) }.keys),
            "invite" to if (manager && group.inviteToken.isNotEmpty()) invite(group) else null,
        )
    }

    fun member(group: Group, account: Account) = server.addresses(account).firstOrNull { it in group.members }

    fun mine(request: Request, id: String): Pair<Group, String> {
        val account = request.account()
        val group = server.groups.firstOrNull { it.id.equals(id, true) } ?: throw Failure(404, "group_not_found", "群组不存在")
        val address = member(group, account) ?: throw Failure(403, "not_group_member", "当前账号不在群组中")
        return group to address
    }

    // An entry is a device address or an account uid (whose primary address joins).
    fun resolve(entry: String): String {
        val address = server.device(entry)?.address ?: server.account(entry)?.let { server.primaryAddress(it) }.orEmpty()
        if (address.isEmpty()) throw Failure(404, "identity_not_found", "该用户尚未启用加密聊天")
        return address
    }

    server.route("GET", "/api/chat/groups/devices/{groupId}") { request ->
        val (group, _) = mine(request, request.params.getValue("groupId"))
        val accounts = group.members.mapNotNull { server.device(it)?.accountId }.toSet()
        obj("groupId" to group.id, "identities" to array(server.devices.filter { it.accountId in accounts }.map { it.identity }))
    }

    server.route("GET", "/api/chat/groups") { request ->
        val account = request.account()
        obj("groups" to array(server.groups.filter { member(it, account) != null }.map { view(it, account) }))
    }

    server.route("POST", "/api/chat/groups") { request ->
        val account = request.account()
        val body = request.json
        val from = body.text("from")
        if (server.device(from)?.accountId != account.id) throw Failure(403, "device_not_registered", "本设备尚未启用加密聊天")
        val name = body.text("name").ifBlank { body.text("title") }.trim()
        if (name.isEmpty() || name.length > 40) throw Failure(400, "invalid_group_name", "群名称需为 1–40 字")
        var number: String
        do number = "GRP-%04d-%04d".format(server.random.nextInt(10_000), server.random.nextInt(10_000)) while (server.groups.any { it.groupUid == number })
        val group = Group(body.text("id").ifBlank { uuid() }, number, name, from)
        group.members += from
        body.optJSONArray("members")?.let { members -> (0 until members.length()).forEach { group.members += resolve(members.getString(it)) } }
        server.groups += group
        obj("group" to view(group, account))
    }

    server.route("POST", "/api/chat/groups/join") { request ->
        val account = request.account()
        val body = request.json
        val address = body.text("address")
        if (server.device(address)?.accountId != account.id) throw Failure(403, "device_not_registered", "本设备尚未启用加密聊天")
        val group = server.groups.firstOrNull { it.groupUid.equals(body.text("groupUid"), true) } ?: throw Failure(404, "group_not_found", "群组不存在")
        if (member(group, account) != null) return@route obj("pending" to false, "group" to view(group, account))
        val token = body.text("inviteToken")
        val invited = token.isNotEmpty() && token == group.inviteToken && group.inviteExpiresAt?.isAfter(Instant.now()) == true
        if (invited) group.members += address else group.pending.putIfAbsent(address, Instant.now())
        obj("pending" to !invited, "group" to if (invited) view(group, account) else null)
    }

    server.route("POST", "/api/chat/groups/{id}/manage") { request ->
        val (group, address) = mine(request, request.params.getValue("id"))
        val body = request.json
        val payload = body.optJSONObject("payload") ?: body
        val owner = group.owner == address
        val manager = owner || address in group.admins
        fun entries(name: String) = payload.optJSONArray(name)?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
        fun requireManager() { if (!manager) throw Failure(403, "group_permission_denied", "仅群主或管理员可以操作") }
        when (body.text("action")) {
            "invite_members" -> {
                requireManager()
                entries("members").forEach { group.members += resolve(it); group.pending.remove(it) }
            }
            "approve_members", "reject_members" -> {
                requireManager()
                entries("members").forEach {
                    if (group.pending.remove(it) != null && body.text("action") == "approve_members") group.members += it
                }
            }
            "remove_members" -> {
                requireManager()
                entries("members").filter { it != group.owner && (owner || it !in group.admins) }.forEach { group.members -= it; group.admins -= it }
            }
            "set_admins" -> {
                if (!owner) throw Failure(403, "group_permission_denied", "仅群主可以设置管理员")
                group.admins.clear()
                group.admins += entries("admins").filter { it in group.members && it != group.owner }
            }
            "update" -> {
                requireManager()
                if (payload.has("name")) group.name = payload.text("name").trim().ifEmpty { throw Failure(400, "invalid_group_name", "群名称需为 1–40 字") }.take(40)
                if (payload.has("announcement")) group.announcement = payload.text("announcement").take(1000)
                if (payload.has("avatarDataUrl")) group.avatarDataUrl = payload.text("avatarDataUrl")
            }
            "refresh_invite" -> {
                requireManager()
                group.inviteToken = server.hex(16)
                group.inviteExpiresAt = Instant.now().plusSeconds(7 * 86_400L)
            }
            "revoke_invite" -> {
                requireManager()
                group.inviteToken = ""
                group.inviteExpiresAt = null
            }
            "mute_members", "unmute_members" -> {
                requireManager()
                val until = Instant.now().plusSeconds(60L * payload.optInt("minutes", 60).coerceIn(1, 43_200))
                entries("members").filter { it in group.members && it != group.owner }.forEach {
                    if (body.text("action") == "mute_members") group.muted[it] = until else group.muted.remove(it)
                }
            }
            "transfer_owner" -> {
                if (!owner) throw Failure(403, "group_permission_denied", "仅群主可以转让群组")
                val next = payload.text("owner")
                if (next !in group.members || next == address) throw Failure(400, "invalid_group_owner", "新群主必须是群成员")
                group.owner = next
                group.admins -= next
            }
            "leave" -> {
                if (owner) throw Failure(409, "owner_cannot_leave", "群主不能退出群组")
                group.members -= address
                group.admins -= address
            }
            else -> throw Failure(400, "invalid_group_action", "不支持的群组操作")
        }
        val account = request.account()
        obj("group" to view(group, account), "invite" to if (group.inviteToken.isNotEmpty()) invite(group) else null)
    }
}

private fun invite(group: Group) = obj(
    "token" to group.inviteToken, "groupUid" to group.groupUid, "expiresAt" to group.inviteExpiresAt?.toString(),
)
