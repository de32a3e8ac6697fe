/*
 * Disposable-effect result that, when disposed, closes the activity controller first and then the
 * auto-delete controller, skipping either one that is null.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

import cc.draravan.nativeapp.domain.ChatAutoDeleteController
import cc.draravan.nativeapp.domain.ConversationActivity

internal class DisposeChatControllers(
    private val activity: ConversationActivity?,
    private val autoDelete: ChatAutoDeleteController?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.close()
        autoDelete?.close()
    }
}
