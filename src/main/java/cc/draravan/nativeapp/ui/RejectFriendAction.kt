/*
 * Binds one friend request to a no-argument callback that rejects it through the model.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class RejectFriendAction(
    private val model: AppModel,
    private val request: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // This is the same call as accepting, with accept set to false.
        model.acceptFriend(request.str("id"), accept = false)
    }
}
