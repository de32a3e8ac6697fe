/*
 * Fixed meeting-screen texts stored as composable lambdas, each typed by receiver scope so it fits
 * straight into a matching slot: RowScope for button content, LazyItemScope for a lazy-list item,
 * plain for placeholders or labels.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The same done text also appears at 24 and 39 as separate values.
 */
internal val meetingChatDoneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

internal val meetingPanelsNoMessages: @Composable LazyItemScope.() -> Unit = {
    Text("还没有会议消息")
}

internal val meetingPanelsSendMessage: @Composable () -> Unit = {
    Text("发送会议消息")
}

internal val meetingInviteDoneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

internal val meetingPanelsSearchHint: @Composable () -> Unit = {
    Text("搜索好友或 UID")
}

/**
 * The 24 dp vertical padding spaces this empty-list message inside its item.
 */
internal val meetingPanelsNoInvitableFriends: @Composable LazyItemScope.() -> Unit = {
    Text(
        "没有可邀请的好友",
        modifier = Modifier.padding(vertical = 24.dp),
    )
}

internal val meetingPanelsDoneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}
