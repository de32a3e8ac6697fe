/*
 * Deletes the conversation for the given uid through the repository, suspending until that call
 * finishes.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository

private class ConversationDeleter(
    private val repo: ChatRepository,
    private val uid: String,
) {
    suspend operator fun invoke() = repo.deleteConversation(uid)
}
