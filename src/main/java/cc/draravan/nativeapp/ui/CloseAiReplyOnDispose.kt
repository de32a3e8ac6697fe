/*
 * Disposable-effect result that closes the AI reply controller when the effect is disposed,
 * skipping it when null.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

import cc.draravan.nativeapp.domain.ChatAIReplyController

internal class CloseAiReplyOnDispose(
    private val aiReply: ChatAIReplyController?,
) : DisposableEffectResult {
    override fun dispose() {
        aiReply?.close()
    }
}
