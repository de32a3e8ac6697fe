/*
 * Renders one sticker cell of a lazy grid. The entry at index is cast to ChatSticker and shown as
 * an 82 dp image above its title. Tapping the cell sends the sticker and then dismisses the
 * picker.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.ChatSticker
import coil.compose.AsyncImage

internal class ChatStickerPickerItem(
    private val items: List<Any?>,
    private val send: (ChatSticker) -> Unit,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry reaching this renderer must be a ChatSticker; any other type makes the cast
        // throw ClassCastException.
        val sticker = items[index] as ChatSticker
        // Keyed on send, sticker and dismiss, so the click lambda is reused across recompositions
        // and rebuilt only when one of them changes; send always runs before dismiss.
        val clicked = remember(send, sticker, dismiss) {
            {
                send(sticker)
                dismiss()
            }
        }
        Column(
            modifier = Modifier.clickable(onClick = clicked).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AsyncImage(
                model = sticker.asset,
                contentDescription = sticker.title,
                modifier = Modifier.size(82.dp),
            )
            Text(
                sticker.title,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
