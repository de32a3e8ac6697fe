/*
 * Suspend action that returns the list from ChatRepository.groups() unchanged.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import org.json.JSONObject

internal class AccountActionsGroupInvitation(
    private val repo: ChatRepository,
) {
    suspend operator fun invoke(): List<JSONObject> = repo.groups()
}
