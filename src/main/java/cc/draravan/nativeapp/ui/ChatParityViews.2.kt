package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.NativeMessage

// Column content of the chat search dialog: the title row with a close button, the
// search field, the load-more control and the list of matching messages.

@Composable
private fun ChatSearchDialogColumnContent(
    searchQueryState: MutableState<String>,
    onReload: () -> Unit,
    loading: Boolean,
    filtered: List<NativeMessage>,
    onPickMessage: (NativeMessage) -> Unit,
    onClear: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) takes the leftover width so the close button sits at the
                            // row's end.
                            Text(
    text = "搜索聊天记录",
    modifier = Modifier.weight(1f),
    style = MaterialTheme.typography.titleLarge
)
                            TextButton(onClick = onClear) {
                                Text("关闭")
                            }
                        }
                        OutlinedTextField(
                            value = searchQueryOf(searchQueryState),
                            onValueChange = { setSearchQuery(searchQueryState, it) },
                            modifier = Modifier.fillMaxWidth(),
    label = { Text("关键词") },
                            singleLine = true,
                        )
                        Text(
    text = "只在已安全加载到本机的记录中搜索，可继续加载更早记录。",
    modifier = Modifier.padding(vertical = 8.dp),
    style = MaterialTheme.typography.bodySmall
)
                        // Disabled while a load is running so a second reload can't start until
                        // the current one finishes.
                        TextButton(
    onClick = onReload,
    enabled = !loading,
    modifier = Modifier
) {
                            val labelText: String = if (loading) "正在加载…" else "加载更早记录"
                            Text(labelText)
                        }
                        LazyColumn {
                            // Keys come from chatUiKey. Compose throws if two items share a key,
                            // so the filtered list must not hold two messages with the same
                            // chatUiKey.
                            items(
    count = filtered.size,
    key = { index -> filtered[index].chatUiKey }
) { index ->
                                val m = filtered[index]
                                // In search results, only copy-text, recall and open react.
                                // Copy-text picks the message and closes the dialog, and recall
                                // only closes it. The other actions are empty so a result row
                                // can't change the conversation.
                                ChatMessageRow(
                                    message = m,
                                    onReply = {},
                                    onEdit = {},
                                    onDelete = {},
                                    onForward = {},
                                    onCopyText = { txt ->
                                        onPickMessage(m)
                                        onClear()
                                    },
                                    onResend = { mid -> },
                                    onLongPress = {},
                                    onRecall = { _ -> onClear() },
                                    onOpen = { id, _ ->
                                        onPickMessage(
                                            NativeMessage(
                                                localId = m.localId,
                                                remoteMessageId = id,
                                                conversationId = m.conversationId,
                                                senderId = m.senderId,
                                                senderName = m.senderName,
                                                body = m.body,
                                                type = m.type,
                                                replyToMessageId = m.replyToMessageId,
                                                createdAt = m.createdAt,
                                                inbound = m.inbound,
                                                deliveryState = m.deliveryState,
                                                rawPayload = m.rawPayload,
                                            ),
                                        )
                                        onClear()
                                    },
                                )
                            }
                            // A non-blank query without matches gets a hint row
                            if (searchQueryOf(searchQueryState).isNotBlank() && filtered.isEmpty()) {
                                // Added after the results and only for a non-blank query with no
                                // matches. An empty query with an empty list shows nothing.
                                item {
                                    Text("没有找到匹配的记录")
                                }
                            }
                        }
                    }
}
