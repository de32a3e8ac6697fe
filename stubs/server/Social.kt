/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): the
 * social feed. Writes come without a session and name their author by chat device address; the
 * address must be a registered device. Signatures are stored as sent, not checked.
 */
package cc.draravan.stub

import java.util.Base64
import org.json.JSONObject

private class Post(val id: String, val author: String, val content: String, val image: String, val createdAt: String, val signature: String) {
    val likes = linkedSetOf<String>() // account ids
    val reposts = linkedSetOf<String>()
    val comments = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    var removed = false
}

internal fun social(server: BackendServer) {
    val posts = mutableListOf<Post>()

    fun author(address: String): Account {
        val device = server.device(address) ?: throw Failure(403, "unknown_author", "本设备尚未启用加密聊天")
        return server.accounts.first { it.id == device.accountId }
    }

    fun card(address: String): JSONObject {
        val account = author(address)
        return account.card().put("address", address).put("avatar", account.avatarDataUrl)
            .put("verified", account.blueActive).put("verificationType", if (account.blueActive) "gold" else "")
    }

    fun view(post: Post, viewer: Account?) = obj(
        "id" to post.id, "author" to card(post.author), "content" to post.content, "image" to post.image, "createdAt" to post.createdAt,
        "counts" to obj(
            "likes" to post.likes.size, "liked" to (viewer?.id in post.likes), "comments" to post.comments.size,
            "reposts" to post.reposts.size, "reposted" to (viewer?.id in post.reposts),
        ),
        "viewerCanManage" to (viewer != null && author(post.author).id == viewer.id),
        "official" to false, "communityContent" to false,
    )

    fun viewer(request: Request): Account? =
        request.accountOrNull() ?: request.query["viewer"]?.let { server.device(it) }?.let { device -> server.accounts.first { it.id == device.accountId } }

    fun post(id: String) = posts.firstOrNull { it.id == id && !it.removed } ?: throw Failure(404, "post_not_found", "动态不存在或已删除")

    fun visible(viewer: Account?) = posts.filter { post ->
        !post.removed && (viewer == null || author(post.author).let { it.id !in viewer.blocked && viewer.id !in it.blocked })
    }

    fun limit(request: Request, default: Int) = (request.query["limit"]?.toIntOrNull() ?: default).coerceIn(1, 100)

    server.route("GET", "/api/social/feed") { request ->
        val viewer = request.account()
        val all = visible(viewer).sortedByDescending { it.createdAt }
        val ordered = when (request.query["mode"]) {
            "latest" -> all
            "recommended" -> all.sortedByDescending { it.likes.size + it.reposts.size + it.comments.size }
            else -> throw Failure(400, "invalid_mode", "不支持的动态类型")
        }
        obj("posts" to array(ordered.take(limit(request, 30)).map { view(it, viewer) }))
    }

    // The public feed, without a viewer: the latest posts of everyone.
    server.route("GET", "/api/social/x-feed") { request ->
        obj("posts" to array(visible(null).sortedByDescending { it.createdAt }.take(limit(request, 24)).map { view(it, null) }))
    }

    server.route("GET", "/api/social/posts/{id}") { request ->
        val viewer = viewer(request)
        val post = post(request.params.getValue("id"))
        obj("post" to view(post, viewer), "comments" to array(post.comments.map { JSONObject(it.toString()).put("author", card(it.text("author"))) }))
    }

    server.route("POST", "/api/social/posts") { request ->
        if (server.features["social"] == false) throw Failure(403, "feature_disabled", "此功能暂时暂停")
        val body = request.json
        val account = author(body.text("author"))
        val content = body.text("content").trim()
        val image = body.text("image")
        if (content.length > 500 || (content.isEmpty() && image.isEmpty())) throw Failure(400, "invalid_post", "请输入内容或添加图片，文字最多 500 字")
        val hash = if (image.isEmpty()) "" else runCatching { sha256(Base64.getDecoder().decode(image.substringAfter(','))) }.getOrDefault("")
        if (hash != body.text("imageHash")) throw Failure(400, "image_hash_mismatch", "图片校验失败")
        if (body.text("signature").isBlank()) throw Failure(401, "signature_required", "缺少签名")
        if (posts.any { it.id == body.text("id") }) throw Failure(409, "post_exists", "动态已存在")
        val post = Post(body.text("id").ifBlank { uuid() }, body.text("author"), content, image, body.text("createdAt").ifBlank { now() }, body.text("signature"))
        posts += post
        obj("post" to view(post, account))
    }

    server.route("DELETE", "/api/social/posts/{id}") { request ->
        val post = post(request.params.getValue("id"))
        if (author(request.json.text("author")).id != author(post.author).id) throw Failure(403, "not_post_author", "只能删除自己发布的动态")
        post.removed = true
        obj("deleted" to true)
    }

    server.route("POST", "/api/social/posts/{id}/reaction") { request ->
        val body = request.json
        val account = author(body.text("address"))
        val post = post(request.params.getValue("id"))
        val set = when (body.text("type")) {
            "like" -> post.likes
            "repost" -> post.reposts
            else -> throw Failure(400, "invalid_reaction", "不支持的操作")
        }
        if (body.optBoolean("active")) set += account.id else set -= account.id
        obj("post" to view(post, account))
    }

    server.route("POST", "/api/social/posts/{id}/comments") { request ->
        val body = request.json
        val account = author(body.text("author"))
        val post = post(request.params.getValue("id"))
        val content = body.text("content").trim()
        if (content.length !in 1..500) throw Failure(400, "invalid_comment", "评论需为 1–500 字")
        post.comments += obj("id" to body.text("id").ifBlank { uuid() }, "author" to body.text("author"), "content" to content, "createdAt" to body.text("createdAt").ifBlank { now() })
        obj("post" to view(post, account))
    }

    server.route("POST", "/api/social/posts/{id}/report") { request ->
        val body = request.json
        author(body.text("reporter"))
        val post = post(request.params.getValue("id"))
        if (body.text("reason") !in setOf("spam", "fraud", "harassment", "illegal", "other")) throw Failure(400, "invalid_reason", "举报原因无效")
        post.reports += obj("reporter" to body.text("reporter"), "reason" to body.text("reason"), "at" to now())
        obj("reported" to true)
    }

    server.route("GET", "/api/social/client-state") { request ->
        val account = request.account()
        obj("canModerate" to account.moderator, "title" to null, "promotions" to array(emptyList()))
    }

    server.route("POST", "/api/social/moderation/{postId}") { request ->
        val account = request.account()
        if (!account.moderator) throw Failure(403, "moderation_forbidden", "没有审核权限")
        if (request.json.text("reason") !in setOf("spam", "fraud", "sexual", "violence", "other")) throw Failure(400, "invalid_reason", "原因无效")
        post(request.params.getValue("postId")).removed = true
        obj("removed" to true)
    }

    server.route("POST", "/api/social/promotions/{id}/report") { request ->
        request.account()
        // No promotions are run here, so there is none to report.
        throw Failure(404, "promotion_not_found", "推广内容不存在")
    }
}
