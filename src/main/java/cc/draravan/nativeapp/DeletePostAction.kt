/*
 * Deletes a post the viewer may manage: it signs a delete statement with the repository identity,
 * sends it to the server, then invalidates the feed read and removes the post from local state.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.now
import cc.draravan.nativeapp.domain.statement
import cc.draravan.nativeapp.domain.uuid
import org.json.JSONObject

internal class DeletePostAction(
    private val post: JSONObject,
    private val model: AppModel,
) {
    suspend operator fun invoke(repository: ChatRepository) {
        // Checked before any network call; a missing or false flag fails with
        // IllegalStateException and nothing is sent.
        if (!post.optBoolean("viewerCanManage")) error("只能删除自己发布的动态")
        // Each value is read once, so the signed statement and the request body carry the same
        // fields.
        val timestamp = now(); val nonce = uuid(); val author = repository.identity.address; val postId = post.str("id")
        model.api.request(
            path = "/api/social/posts/$postId", method = "DELETE",
            body = obj(
                "author" to author, "timestamp" to timestamp, "nonce" to nonce,
                "signature" to repository.identity.sign(
                    statement("DRARAVAN_SOCIAL_POST_DELETE_V1", "postId" to postId, "author" to author, "timestamp" to timestamp, "nonce" to nonce)
                ),
            ),
        )
        // If the request throws, these lines are skipped and the post stays in the list.
        model.invalidateFeedRead()
        model.state.value = model.state.value.copy(posts = model.state.value.posts.filterNot { it.str("id") == postId })
    }
}
