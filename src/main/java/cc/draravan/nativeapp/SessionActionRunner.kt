/*
 * Runs one session-bound action under an epoch check. It does nothing if the model's epoch no
 * longer equals the launch generation, optionally wraps the work in loading state, and turns
 * failures into a user-facing error. Cancellation is rethrown, and API failures with
 * expired-session codes log the user out.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.domain.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.util.concurrent.CancellationException

private class SessionActionRunner(
    private val generation: Long,
    private val model: AppModel,
    private val showLoading: Boolean,
    private val block: suspend (
        String,
        JSONObject,
        ChatRepository,
    ) -> Unit,
    private val captured: String,
    private val account: JSONObject,
    private val repo: ChatRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (generation != model.epoch) return
        if (showLoading) model.beginLoading()
        try {
            block(captured, account, repo)
            // Throws if the job was cancelled while block ran, so a cancellation swallowed inside
            // block is not treated as success.
            currentCoroutineContext().ensureActive()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure from an older generation is discarded, so it cannot log out or set an
            // error on a newer session.
            if (model.epoch != generation) return
            // Codes in expiredSessionCodes force a logout before the error is set.
            if (error is ApiFailure && error.code in expiredSessionCodes) {
                model.logout()
                model.state.value = model.state.value.copy(error = "登录已失效，请重新登录")
            } else if (model.epoch == generation) {
                model.state.value = model.state.value.copy(error = error.message ?: "操作失败，请重试")
            }
        } finally {
            if (showLoading) {
                // This still runs after the stale-generation return in the catch block, so loading
                // begun by this run is always finished.
                model.finishLoading(generation)
            }
        }
    }
}
