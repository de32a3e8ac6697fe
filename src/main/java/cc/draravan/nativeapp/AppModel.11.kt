package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.awaitUpdate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
  private val api: DraravanApi
  private var token: String = ""
  private var epoch: Long = 0L

  fun joinGroup(uid: String) = sessionAction { _, _, repository ->
    requireFeature("groups")
    val result = repository.joinGroup(uid)
    awaitUpdate(state, { repository.groups() }) { current, groups ->
      current.copy(
        groups = groups,
        toast = if (result.optBoolean("pending")) "\u5165\u7fa4\u7533\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u7ba1\u7406\u5458\u901a\u8fc7" else "\u5df2\u52a0\u5165\u7fa4\u7ec4",
      )
    }
  }

  fun manageGroup(id: String, action: String, payload: JSONObject = JSONObject()) = sessionAction { _, _, repository ->
    repository.manageGroup(id, action, payload)
    awaitUpdate(state, { repository.groups() }) { current, groups -> current.copy(groups = groups) }
  }

  suspend fun refreshCommunity() {
    val session = epoch
    val sessionToken = token
    if (sessionToken.isBlank() || state.value.account == null) return
    // Results are dropped when the session changed while the request was running.
    try {
      val response = api.request("/api/social/client-state", sessionToken)
      coroutineContext.ensureActive()
      if (session == epoch && sessionToken == token) state.value = state.value.copy(community = response)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A failed fetch resets community to an empty object, so canModerate then reads false and
      // moderation is refused.
      if (session == epoch && sessionToken == token) state.value = state.value.copy(community = JSONObject())
    }
  }

  suspend fun reviewCommunity(id: String, promotion: Boolean, reason: String, note: String) {
    val session = epoch
    val sessionToken = token
    if (sessionToken.isBlank()) error("请先登录")
    // Only moderation needs canModerate from the last refresh; promotion reports skip this check.
    if (!promotion && !state.value.community.optBoolean("canModerate")) error("审核权限已撤销，请刷新后重试")
    val path = if (promotion) "/api/social/promotions/$id/report" else "/api/social/moderation/$id"
    val body = obj("reason" to reason, "note" to note.trim())
    api.request(path, sessionToken, "POST", body)
    coroutineContext.ensureActive()
    // The request has already been sent; this only stops stale results from touching the new
    // session's state.
    if (session != epoch || sessionToken != token) error("账号已切换")
    if (promotion) return
    invalidateFeedRead()
    // Only moderation removes the post locally, matched by its id.
    state.value = state.value.copy(posts = state.value.posts.filterNot { post -> str(post, "id") == id })
  }
}
