/*
 * On disposal, clears both the visible and the active conversation marks kept under this owner
 * key, visible first; ActiveConversationDisposeEffect clears only the active one.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import cc.draravan.nativeapp.ChatMessageNotifications

internal class VisibleConversationDisposeEffect(
    private val notificationVisibilityOwner: String,
) : DisposableEffectResult {
    override fun dispose() {
        ChatMessageNotifications.clearVisible(notificationVisibilityOwner)
        ChatMessageNotifications.clearActiveConversation(notificationVisibilityOwner)
    }
}
