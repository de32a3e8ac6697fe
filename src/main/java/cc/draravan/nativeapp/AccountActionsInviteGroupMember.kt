/*
 * Same call as the group-invitation action: it returns ChatRepository.groups() unchanged and takes
 * no member argument.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import org.json.JSONObject

internal class AccountActionsInviteGroupMember(
    private val repo: ChatRepository,
) {
    suspend operator fun invoke(): List<JSONObject> = repo.groups()
}
