package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.json.JSONObject

/** Item content of the group list: one clickable list item per group. */
internal class GroupRowItemContent(
    private val items: List<JSONObject>,
    private val onGroup: (JSONObject) -> Unit,
    private val groupsDelegate: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val g =
            items[index]
        // remember keeps one open action until onGroup or the group changes, so recomposition
        // does not replace the click handler.
        val modifier =
            Modifier.clickable(
                onClick = remember(onGroup, g) {
                    OpenGroupAction(
                        onGroup,
                        g,
                        groupsDelegate
                    )
                }
            )
        ListItem(
            headlineContent = GroupTitleContent(g),
            modifier = modifier,
            supportingContent = GroupSubtitleContent(g)
        )
    }
}
