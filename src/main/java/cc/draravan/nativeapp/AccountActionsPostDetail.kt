/*
 * Suspend action that loads one post's detail by id. Its SocialRepository is built on each call
 * from model.api, the chat repository's identity and the token.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.SocialRepository
import org.json.JSONObject

internal class AccountActionsPostDetail(
    private val model: AppModel,
    private val repo: ChatRepository,
    private val token: String,
    private val id: String,
) {
    suspend operator fun invoke(): JSONObject = SocialRepository(model.api, repo.identity, token).detail(id)
}
