/*
 * Suspend action that passes the stored password to totpSetup on a new AccountRepository built on
 * each call, and returns its JSON reply.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.AccountRepository
import org.json.JSONObject

internal class AccountActionsSetupTwoFactor(
    private val model: AppModel,
    private val token: String,
    private val password: String,
) {
    suspend operator fun invoke(): JSONObject = AccountRepository(model.api, token).totpSetup(password)
}
