/*
 * Suspend action that builds an AccountRepository from model.api and token on each call and
 * returns the JSON from nft().
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.AccountRepository
import org.json.JSONObject

internal class AccountActionsLoadNft(
    private val model: AppModel,
    private val token: String,
) {
    suspend operator fun invoke(): JSONObject = AccountRepository(model.api, token).nft()
}
