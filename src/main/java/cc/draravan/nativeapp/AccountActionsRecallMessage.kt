/*
 * Suspend action that recalls the stored message through the ChatRepository and returns the
 * message list that recall gives back.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage

internal class AccountActionsRecallMessage(
    private val repo: ChatRepository,
    private val message: NativeMessage,
) {
    suspend operator fun invoke(): List<NativeMessage> = repo.recall(message)
}
