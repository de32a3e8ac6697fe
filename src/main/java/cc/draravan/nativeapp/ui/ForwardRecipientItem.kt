/*
 * Renders one row of the forward-recipient list as a text button, labelled from the JSON recipient
 * at the given index and disabled while the app state is loading.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.draravan.nativeapp.AppState
import org.json.JSONObject

internal class ForwardRecipientItem(
    private val items: List<JSONObject>,
    private val state: AppState,
    private val forwardRecipient: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items.get(index)
        // The click handler is built from the item and the shared forwardRecipient state, and is
        // remembered per item, so it is rebuilt only when that recipient object changes.
        TextButton(
            onClick = remember(item) { SelectForwardRecipient(item, forwardRecipient) },
            enabled = !state.loading,
            content = { ForwardRecipientLabel(item) },
        )
    }
}
