/*
 * When the Compose effect is disposed, a session that is still pending is stopped unless capture
 * has already begun.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.ScreenAssistance

internal class PendingProjectionDisposer(
  private val context: Context,
  private val pendingState: MutableState<Pair<String, String>?>
) : DisposableEffectResult {
  override fun dispose() {
    val pending = pendingState.value
    // Once capturing is true, that session is left running.
    if (pending != null && !ScreenAssistance.state.value.capturing) {
      ScreenAssistance.stop(context, sessionId = pending.second)
    }
  }
}
