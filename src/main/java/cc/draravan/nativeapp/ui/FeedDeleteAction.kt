/*
 * Click handler that stores post p in the deleting state, so whatever observes that state can act
 * on it.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FeedDeleteAction(
    private val p: JSONObject,
    private val deleting: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = p
    }
}
