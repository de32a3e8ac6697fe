package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.SocialBlockPolicy
import cc.draravan.nativeapp.domain.SocialRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

class AppModel(
    application: Application,
    internal val api: DraravanApi = DraravanApi(),
) : AndroidViewModel(application) {
    private val feedRequests = LatestRequestGate()

    fun loadFeed(mode: String) {
        val request = feedRequests.begin()
        sessionAction(false) { token, _, repository ->
            if (!feedRequests.isCurrent(request)) return@sessionAction
            // The current posts stay only when the mode is unchanged. Switching modes clears both
            // lists so the old mode's posts never show under the new one.
            state.value = state.value.copy(
                posts = if (mode == state.value.feedMode) state.value.posts else emptyList(),
                xPosts = if (mode == state.value.feedMode) state.value.xPosts else emptyList(),
                feedMode = mode,
                feedLoading = true,
            )
            val social = SocialRepository(api, repository.identity, token)

            // Up to three attempts; waits 350 ms, then 700 ms between failures.
            suspend fun readFeed(): List<JSONObject> {
                var lastError: Throwable? = null
                repeat(3) { attempt ->
                    try {
                        return if (mode == "x") {
                            api.request("/api/social/x-feed?limit=24").list("posts")
                        } else {
                            social.feed(mode)
                        }
                    } catch (e: Throwable) {
                        // Cancellation is rethrown at once, so a cancelled load is not retried or
                        // turned into a feed error.
                        if (e is CancellationException) throw e
                        lastError = e
                        if (attempt < 2) delay((attempt + 1) * 350L)
                    }
                }
                throw lastError ?: IllegalStateException("\u52a8\u6001\u52a0\u8f7d\u5931\u8d25")
            }

            try {
                feedRequests.load(request, { readFeed() }) { list ->
                    state.value = if (mode == "x") {
                        state.value.copy(xPosts = list)
                    } else {
                        // Blocked content is filtered against the blocks held when the result
                        // arrives, not when the request started.
                        state.value.copy(posts = SocialBlockPolicy.posts(list, state.value.blocks))
                    }
                }
            } finally {
                // Only the current request clears the loading flag. A superseded call finishing
                // late cannot hide the spinner of a newer load.
                if (feedRequests.isCurrent(request)) {
                    state.value = state.value.copy(feedLoading = false)
                }
            }
        }
    }

    fun publishPost(text: String, image: String = "", done: () -> Unit = {}) {
        sessionAction { _, _, repository ->
            requireFeature("social")
            repository.register()
            val post = SocialRepository(api, repository.identity).create(text, image)
            invalidateFeedRead()
            state.value = state.value.copy(
                posts = listOf(post) + state.value.posts.filter { it.str("id") != post.str("id") },
            )
            done()
        }
    }

    fun deletePost(post: JSONObject) {
        sessionAction { _, _, repository ->
            SocialRepository(api, repository.identity).delete(post.str("id"))
            invalidateFeedRead()
            state.value = state.value.copy(
                posts = state.value.posts.filter { it.str("id") != post.str("id") },
            )
        }
    }
}
