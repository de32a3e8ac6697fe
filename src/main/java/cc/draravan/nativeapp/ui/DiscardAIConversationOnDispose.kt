/*
 * Dispose hook for a Compose DisposableEffect: when the effect leaves composition or its keys
 * change, the model discards its temporary AI conversation.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import cc.draravan.nativeapp.AppModel

internal class DiscardAIConversationOnDispose(
    private val model: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.discardTemporaryAIConversation()
    }
}
