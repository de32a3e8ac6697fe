/*
 * Click handler that passes the captured friend and the forward-recipient state holder to
 * setForwardRecipient.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SelectForwardRecipient(
    private val friend: JSONObject,
    private val forwardRecipient: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() = setForwardRecipient(forwardRecipient, friend)
}
