/*
 * Suspend action that builds a new AccountRepository from model.api and token on each call, then
 * returns the JSON from cancelClosure.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.AccountRepository
import org.json.JSONObject

internal class AccountActionsCancelClosure(
    private val model: AppModel,
    private val token: String,
) {
    suspend operator fun invoke(): JSONObject = AccountRepository(model.api, token).cancelClosure()
}
