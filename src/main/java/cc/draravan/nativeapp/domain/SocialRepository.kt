/*
 * Wraps the social endpoints of DraravanApi for one ChatIdentity: it reads the feed and post
 * detail, and sends posts, reactions, comments and reports. Each write first builds a statement
 * under its own type tag from the fields it sends. It signs that statement with the identity and
 * puts the signature in the request body. The id, timestamp and nonce are generated once per call
 * and reused in both the statement and the body, so the signed values match the sent ones.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj

import java.util.Base64

import org.json.JSONObject

class SocialRepository(
    private val api: DraravanApi, private val identity: ChatIdentity, private val token: String = "",
) {
    /**
     * Read from identity on every access rather than stored.
     */
    private val author get() = identity.address

    /** Hex SHA-256 of a base64 image data URI (at most 6 MB), or an empty string when there is no image. */
    private fun imageHash(image: String): String {
        if (image.isBlank()) return ""
        // Only base64 data URIs pass: the text before the first comma must start with data:image/
        // and end with ;base64, or require throws IllegalArgumentException.
        require(image.startsWith("data:image/") && image.substringBefore(',').endsWith(";base64"))
        val bytes = Base64.getDecoder().decode(image.substringAfter(','))
        // The limit applies to the decoded bytes: 6 * 1024 * 1024 = 6291456.
        require(bytes.size <= 6 * 1024 * 1024) { "图片不能超过 6 MB" }
        return sha256(bytes).hex()
    }

    suspend fun feed(mode: String): List<JSONObject> {
        // Any other mode throws before a request is made.
        require(mode in setOf("recommended", "latest"))
        return api.request("/api/social/feed?mode=$mode&limit=30&viewer=${author}", token).list("posts")
    }

    suspend fun detail(id: String): JSONObject =
        api.request("/api/social/posts/${id.segment()}?viewer=${author}", token)

    suspend fun create(content: String, image: String): JSONObject {
        val text = content.trim()
        // The text is trimmed and may have at most 500 characters. An image alone is enough, so
        // blank text with an image passes, while blank text without an image throws.
        require(text.length <= 500 && (text.isNotEmpty() || image.isNotEmpty())) { "请输入内容或添加图片，文字最多 500 字" }
        val id = uuid(); val ts = now(); val hash = imageHash(image)
        val message = statement("DRARAVAN_SOCIAL_POST_V1", "id" to id, "author" to author, "content" to text, "imageHash" to hash, "createdAt" to ts)
        val body = obj("id" to id, "author" to author, "content" to text, "image" to image, "imageHash" to hash, "createdAt" to ts, "signature" to identity.sign(message))
        return api.request("/api/social/posts", method = "POST", body = body).map("post")
    }

    suspend fun reaction(id: String, type: String, active: Boolean): JSONObject {
        require(type in setOf("like", "repost"))
        // A fresh nonce and timestamp make each signed action distinct, even when the same toggle
        // is sent again.
        val ts = now(); val nonce = uuid()
        val message = statement("DRARAVAN_SOCIAL_ACTION_V1", "postId" to id, "address" to author, "type" to type, "active" to active, "timestamp" to ts, "nonce" to nonce)
        val body = obj("address" to author, "type" to type, "active" to active, "timestamp" to ts, "nonce" to nonce, "signature" to identity.sign(message))
        return api.request("/api/social/posts/${id.segment()}/reaction", method = "POST", body = body).map("post")
    }

    suspend fun comment(id: String, content: String): JSONObject {
        // Unlike create, empty text is always rejected, because the trimmed length must be in
        // 1..500.
        val text = content.trim(); require(text.length in 1..500); val commentID = uuid(); val ts = now()
        val message = statement("DRARAVAN_SOCIAL_COMMENT_V1", "id" to commentID, "postId" to id, "author" to author, "content" to text, "createdAt" to ts)
        val body = obj("id" to commentID, "author" to author, "content" to text, "createdAt" to ts, "signature" to identity.sign(message))
        // Returns the whole response rather than its post field.
        return api.request("/api/social/posts/${id.segment()}/comments", method = "POST", body = body)
    }

    suspend fun report(id: String, reason: String) {
        // Reasons outside the five listed values throw before anything is signed.
        require(reason in setOf("spam", "fraud", "harassment", "illegal", "other")); val ts = now(); val nonce = uuid()
        val message = statement("DRARAVAN_SOCIAL_REPORT_V1", "postId" to id, "reporter" to author, "reason" to reason, "timestamp" to ts, "nonce" to nonce)
        api.request("/api/social/posts/${id.segment()}/report", method = "POST", body = obj("reporter" to author, "reason" to reason, "timestamp" to ts, "nonce" to nonce, "signature" to identity.sign(message)))
    }
}
