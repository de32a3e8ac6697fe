/*
 * Suspend action that passes the stored password and phrase to requestClosure on an
 * AccountRepository built on each call from model.api and token.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.AccountRepository
import org.json.JSONObject

internal class AccountActionsRequestClosure(
    private val model: AppModel,
    private val token: String,
    private val password: String,
    private val phrase: String,
) {
    suspend operator fun invoke(): JSONObject = AccountRepository(model.api, token).requestClosure(password, phrase)
}
