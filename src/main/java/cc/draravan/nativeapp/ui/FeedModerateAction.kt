/*
 * Click handler that puts post p into the moderating state, so whatever observes it can respond.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FeedModerateAction(
    private val p: JSONObject,
    private val moderating: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        moderating.value = p
    }
}
