/*
 * Compose dispose result that, once its effect leaves composition, clears the active-conversation
 * mark kept under the given notification owner key.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import cc.draravan.nativeapp.ChatMessageNotifications

internal class ActiveConversationDisposeEffect(
    private val notificationVisibilityOwner: String,
) : DisposableEffectResult {
    override fun dispose() {
        ChatMessageNotifications.clearActiveConversation(notificationVisibilityOwner)
    }
}
