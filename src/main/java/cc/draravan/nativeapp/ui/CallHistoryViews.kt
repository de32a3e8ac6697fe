/*
 * Two composables render call-history entries from caller-supplied data and report user actions
 * back through callbacks that receive the entry's peerUid. RecentCallsPanel is the full view: a
 * title row with a refresh action, an all/missed filter, an error notice and a lazy list of rows
 * that can open a chat or call back. CallHistoryTimelineRow is a compact card for one entry, where
 * tapping calls back. Neither composable loads or changes entries; the panel only filters them for
 * display, and the caller is expected to update entries, loaded and failed after onRefresh.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.CallHistoryEntry
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun RecentCallsPanel(
    entries: List<CallHistoryEntry>,
    failed: Boolean,
    loaded: Boolean,
    onRefresh: () -> Unit,
    onCall: (String) -> Unit,
    onChat: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter choice is local UI state that rememberSaveable keeps across configuration
    // changes; it is never passed to onRefresh.
    var missedOnly by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so this refresh runs once when the panel enters composition, not on every
    // recomposition; later refreshes come only from the button.
    LaunchedEffect(Unit) { onRefresh() }
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "通话记录",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = onRefresh) { Text("刷新") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = !missedOnly,
                onClick = { missedOnly = false },
                label = { Text("全部") },
            )
            FilterChip(
                selected = missedOnly,
                onClick = { missedOnly = true },
                label = { Text("未接来电") },
            )
        }
        // The notice appears above the list without clearing it, so entries already present stay
        // visible after a failed sync.
        if (failed) {
            Text(
                "暂时无法同步，已加载的记录保留。请稍后刷新。",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Recomputed on each recomposition: with missedOnly false every entry passes, with true
        // only entries whose missed flag is set.
        val shownEntries = entries.filter { entry -> !missedOnly || entry.missed }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Empty-state text: with loaded=false and failed=false the syncing message shows;
            // otherwise it depends on the filter, e.g. loaded=true, missedOnly=true and no missed
            // entries gives the no-missed-calls text. With failed=true and no entries, the empty
            // text shows under the error notice.
            if (shownEntries.isEmpty()) {
                item {
                    Text(
                        if (!loaded && !failed) {
                            "正在同步通话记录…"
                        } else if (missedOnly) {
                            "暂无未接来电"
                        } else {
                            "暂无通话记录"
                        },
                        modifier = Modifier.padding(vertical = 32.dp),
                    )
                }
            }
            // Keying by id keeps row identity stable as the list changes; LazyColumn rejects
            // duplicate keys, so ids must be unique within shownEntries.
            items(shownEntries, key = { it.id }) { entry ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onChat(entry.peerUid) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Missed calls are flagged only by coloring the peer name with the error
                        // color.
                        Text(
                            entry.peerName,
                            color = if (entry.missed) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                        Text(
                            (if (entry.incoming) "呼入 · " else "呼出 · ") + entry.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // withZone supplies the device's default zone so the timestamp can be
                        // formatted as month-day hour:minute, with no year; a new formatter is
                        // built for each row on every composition.
                        Text(
                            DateTimeFormatter.ofPattern("MM-dd HH:mm")
                                .withZone(ZoneId.systemDefault())
                                .format(entry.createdAt),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    IconButton(onClick = { onChat(entry.peerUid) }) {
                        Icon(
                            Icons.Outlined.ChatBubbleOutline,
                            contentDescription = "打开与 ${entry.peerName} 的聊天",
                        )
                    }
                    // Call-back is disabled while the entry is active, whereas the chat button and
                    // row tap stay available.
                    IconButton(
                        onClick = { onCall(entry.peerUid) },
                        enabled = !entry.active,
                    ) {
                        Icon(
                            Icons.Outlined.Call,
                            contentDescription = "回拨 ${entry.peerName}",
                        )
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
fun CallHistoryTimelineRow(
    entry: CallHistoryEntry,
    onCall: (String) -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The whole row is the call target and is disabled for active entries; the label at the
        // end is likewise shown only when a call-back is possible.
        Row(
            modifier = Modifier
                .clickable(enabled = !entry.active) { onCall(entry.peerUid) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no content description because the text beside it describes the row.
            Icon(Icons.Outlined.Call, contentDescription = null)
            Text(
                (if (entry.incoming) "呼入语音 · " else "呼出语音 · ") + entry.label,
                color = if (entry.missed) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            if (!entry.active) {
                Text("回拨", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
