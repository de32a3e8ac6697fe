package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

// Reply strip: sender name and a two-line preview, with an optional close button.
// With a menu callback, long press and double tap open the menu; a tap runs open.
@Composable
internal fun ChatReplyStrip(
    reply: JSONObject,
    close: (() -> Unit)? = null,
    open: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    menu: (() -> Unit)? = null
) {
    // With a menu, the row stays tappable even when open is null and the tap does nothing; without
    // one, clicks are enabled only when open exists. Haptic feedback is off for the menu gestures.
    Row(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (menu != null) Modifier.combinedClickable(onClick = { open?.invoke() }, onLongClick = menu, onDoubleClick = menu, hapticFeedbackEnabled = false) else Modifier.clickable(enabled = open != null, onClick = { open?.invoke() }))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes all leftover width, keeping the close button at the end.
        Column(modifier = Modifier.weight(1f)) {
            // A blank name skips the label entirely, so no empty line sits above the preview.
            if (str(reply, "senderName").isNotBlank()) Text(str(reply, "senderName"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            Text(str(reply, "preview"), style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        if (close != null) IconButton(close) { Icon(Icons.Rounded.Close, contentDescription = "取消") }
    }
}
