/*
 * Renders one contact row of a lazy list by index. Clicking the row passes the contact to onOpen,
 * and its trailing button stores the row in a shared MutableState that the list reads. Two small
 * callable classes carry these click handlers, and remember keeps one of each per row until its
 * keys change. A divider under the row is indented to line up with the text.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.R
import cc.draravan.nativeapp.domain.ContactRow

/** Item content of the contacts list: one clickable row per contact with a remark button and a divider. */
internal class ContactRowItemContent(
    private val items: List<ContactRow>,
    private val onOpen: (ContactRow) -> Unit,
    private val state: AppState,
    private val remarkDelegate: MutableState<ContactRow?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws if index is not below items.size, so the caller must pass indices from
        // this same list.
        val row =
            items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onOpen, row) { ContactRowOpenAction(onOpen, row) }).padding(
                    start = 22.dp,
                    top = 12.dp,
                    end = 8.dp,
                    bottom = 12.dp,
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar is drawn 44 wide, a number the divider indent below depends on.
            Avatar(row.avatar, 44)
            // weight(1f) gives the text column all leftover width, which pushes the icon button to
            // the row's end.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(row.displayName, style = MaterialTheme.typography.bodyLarge)
                Text(
                    row.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(onClick = remember(state, row) { ContactRemarkAction(state, row, remarkDelegate) }) {
                Icon(
                    painterResource(id = R.drawable.ic_menu_more),
                    stringResource(id = R.string.remark)
                )
            }
        }
        // The start of 78.dp is 22 row padding plus the 44 avatar plus 12 column padding, so the
        // line begins under the name.
        HorizontalDivider(
            thickness = 0.5.dp,
            modifier = Modifier.padding(start = 78.dp)
        )
    }
}

private class ContactRowOpenAction(private val onOpen: (ContactRow) -> Unit, private val row: ContactRow) : () -> Unit {
    override fun invoke() = onOpen(row)
}

/** Marks the row whose remark is being edited; the list shows the dialog for it. */
private class ContactRemarkAction(private val state: AppState, private val row: ContactRow, private val remark: MutableState<ContactRow?>) : () -> Unit {
    override fun invoke() {
        // Setting a non-null row is what opens the remark flow; clearing it back to null is left
        // to whoever reads the state.
        remark.value = row
    }
}
