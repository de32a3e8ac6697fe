/*
 * Suspend action that looks up the stored uid through a new AccountRepository built from model.api
 * and token, and returns the JSON reply.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.AccountRepository
import org.json.JSONObject

internal class AccountActionsLookupContact(
    private val model: AppModel,
    private val token: String,
    private val uid: String,
) {
    suspend operator fun invoke(): JSONObject = AccountRepository(model.api, token).lookup(uid)
}
