/*
 * Prepares a screen-assistance session and then asks for screen-capture permission. It runs as a
 * suspend callback that receives a coroutine scope. It records AI consent, creates a task from the
 * question and confirms the account did not change. It then registers the task with
 * ScreenAssistance, stores the account and task-id pair as pending, and opens the system capture
 * prompt. Any failure stops the pending session, and the finally block clears the busy flag on
 * every path.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.ScreenAssistance
import cc.draravan.nativeapp.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ScreenAssistanceStart(
  private val model: AppModel,
  private val account: String,
  private val projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val context: Context,
  private val questionState: MutableState<String>,
  private val pendingProjectionState: MutableState<Pair<String, String>?>,
  private val errorState: MutableState<String>,
  private val busyState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      model.consentAI(true)
      val task = model.createScreenAssistance(questionState.value)
      // The signed-in account may have changed while the request was running.
      val currentAccount = model.state.value.account?.str("id")
      check(currentAccount == account) { "账号已切换，请重新授权" }
      ScreenAssistance.prepare(account, questionState.value.trim(), task)
      // This is set before the prompt is launched, so a later failure or disposal can stop this
      // session by its id.
      pendingProjectionState.value = account to task.str("id")
      projection.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    } catch (error: CancellationException) {
      stopPendingProjection()
      throw error
    } catch (error: Exception) {
      stopPendingProjection()
      errorState.value = error.message ?: "无法准备屏幕协助"
    } finally {
      busyState.value = false
    }
  }

  /**
   * This does nothing when no pending pair has been stored.
   */
  private fun stopPendingProjection() {
    val pending = pendingProjectionState.value
    if (pending != null) ScreenAssistance.stop(context, sessionId = pending.second)
  }
}
