/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): friends,
 * friend requests, remarks, lookup by UID and blocks, kept in memory.
 */
package cc.draravan.stub

import java.time.Instant

private class FriendRequest(val id: String, val from: String, val to: String, val message: String) {
    var status = "pending"
    val createdAt: Instant = Instant.now()
    var updatedAt: Instant = createdAt
}

internal fun friends(server: BackendServer) {
    val requests = mutableListOf<FriendRequest>()

    fun byId(id: String) = server.accounts.first { it.id == id }

    fun found(uid: String) = server.account(uid.trim()) ?: throw Failure(404, "account_not_found", "未找到该用户")

    fun view(request: FriendRequest, viewer: Account) = obj(
        "id" to request.id, "status" to request.status, "message" to request.message,
        "direction" to if (request.from == viewer.id) "outgoing" else "incoming",
        "peer" to byId(if (request.from == viewer.id) request.to else request.from).card(),
        "createdAt" to request.createdAt.toString(), "updatedAt" to request.updatedAt.toString(),
    )

    // Online means the friend's app reached the server within the last minute.
    fun friend(account: Account, peer: Account) = peer.card().put("remark", account.friends[peer.id].orEmpty())
        .put("online", peer.lastSeen?.isAfter(Instant.now().minusSeconds(60)) == true)

    server.route("GET", "/api/accounts/friends") { request ->
        val account = request.account()
        obj("friends" to array(account.friends.keys.map { friend(account, byId(it)) }))
    }

    server.route("GET", "/api/accounts/friends/requests") { request ->
        val account = request.account()
        obj(
            "incoming" to array(requests.filter { it.to == account.id }.map { view(it, account) }),
            "outgoing" to array(requests.filter { it.from == account.id }.map { view(it, account) }),
        )
    }

    server.route("POST", "/api/accounts/friends/requests") { request ->
        val account = request.account()
        val peer = found(request.json.text("uid"))
        if (peer.id == account.id) throw Failure(400, "cannot_add_self", "不能添加自己为好友")
        if (peer.blocked.containsKey(account.id) || account.blocked.containsKey(peer.id)) throw Failure(403, "friend_request_blocked", "无法向该用户发送好友申请")
        if (account.friends.containsKey(peer.id)) return@route obj("alreadyFriends" to true, "request" to null)
        val open = requests.firstOrNull { it.status == "pending" && it.from == account.id && it.to == peer.id }
            ?: FriendRequest(uuid(), account.id, peer.id, request.json.text("message").take(200)).also { requests += it }
        obj("alreadyFriends" to false, "request" to view(open, account))
    }

    fun answer(accept: Boolean) = { request: Request ->
        val account = request.account()
        val item = requests.firstOrNull { it.id == request.params["id"] && it.to == account.id }
            ?: throw Failure(404, "friend_request_not_found", "好友申请不存在")
        if (item.status != "pending") throw Failure(409, "friend_request_closed", "好友申请已处理")
        item.status = if (accept) "accepted" else "rejected"
        item.updatedAt = Instant.now()
        if (accept) {
            account.friends.putIfAbsent(item.from, "")
            byId(item.from).friends.putIfAbsent(account.id, "")
        }
        obj("request" to view(item, account))
    }
    server.route("POST", "/api/accounts/friends/requests/{id}/accept", answer(true))
    server.route("POST", "/api/accounts/friends/requests/{id}/reject", answer(false))

    server.route("PATCH", "/api/accounts/friends/{uid}/remark") { request ->
        val account = request.account()
        val peer = found(request.params.getValue("uid"))
        if (!account.friends.containsKey(peer.id)) throw Failure(404, "friend_not_found", "对方不是你的好友")
        val remark = request.json.text("remark").trim()
        if (remark.codePointCount(0, remark.length) > 40) throw Failure(400, "invalid_remark", "备注最多40字")
        account.friends[peer.id] = remark
        // The uid is echoed as the app sent it.
        obj("friend" to friend(account, peer).put("uid", request.params.getValue("uid")))
    }

    server.route("GET", "/api/accounts/lookup/{uid}") { request ->
        request.account()
        obj("account" to found(request.params.getValue("uid")).card())
    }

    fun blockView(account: Account, peerId: String) = byId(peerId).card().put("blockedAt", account.blocked.getValue(peerId).toString())

    server.route("GET", "/api/accounts/blocks") { request ->
        val account = request.account()
        obj("blocks" to array(account.blocked.keys.map { blockView(account, it) }))
    }

    server.route("POST", "/api/accounts/blocks") { request ->
        val account = request.account()
        val peer = found(request.json.text("uid"))
        if (peer.id == account.id) throw Failure(400, "cannot_block_self", "不能屏蔽自己")
        account.blocked.putIfAbsent(peer.id, Instant.now())
        // A block ends the friendship on both sides.
        account.friends.remove(peer.id)
        peer.friends.remove(account.id)
        obj("block" to blockView(account, peer.id))
    }

    server.route("DELETE", "/api/accounts/blocks/{uid}") { request ->
        val account = request.account()
        val peer = found(request.params.getValue("uid"))
        obj("removed" to (account.blocked.remove(peer.id) != null))
    }
}
