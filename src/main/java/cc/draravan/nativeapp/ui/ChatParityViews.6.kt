package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.ChatSticker
import cc.draravan.nativeapp.domain.ChatStickers

@Composable
private fun StickerPickerColumn(
    series: MutableState<String>,
    onSend: (ChatSticker) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "DRARAVAN 贴纸",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each key must equal a ChatSticker.series value to show stickers.
            listOf(
                "daily" to "日常陪伴",
                "workday" to "打工日常",
                "weekend" to "周末出游",
            ).forEach { (key, label) ->
                TextButton(onClick = { series.value = key }) {
                    Text(label + if (series.value == key) " ✓" else "")
                }
            }
        }
        // Column count is the available width divided by 86dp, rounded down; a 336dp width gives
        // three columns.
        LazyVerticalGrid(columns = GridCells.Adaptive(86.dp)) {
            val active = series.value
            // A series value with no matching stickers, or outside the three keys, gives an empty
            // grid.
            val stickers = ChatStickers.catalog.filter { it.series == active }
            // Keys come from sticker ids, so ids must be unique within one series;
            // LazyVerticalGrid throws on a duplicate key.
            items(stickers, key = { it.id }) { sticker ->
                StickerItem(sticker, onSend, onDismiss)
            }
        }
    }
}
