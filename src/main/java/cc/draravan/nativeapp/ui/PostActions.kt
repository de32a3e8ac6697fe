package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The description gives screen readers a label, because the icon shows no text.
 */
internal val moreActionsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.MoreHoriz,
        contentDescription = "动态操作",
        modifier = Modifier.size(20.dp),
    )
}

internal val reportPostText: @Composable () -> Unit = {
    Text("举报动态")
}

internal val blockAuthorText: @Composable () -> Unit = {
    Text("屏蔽作者")
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
 * passed straight in as button content. The plain () -> Unit labels fit slots without a receiver.
 */
internal val blockAuthorButtonText: @Composable RowScope.() -> Unit = { Text("屏蔽作者") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val blockAuthorQuestionText: @Composable () -> Unit = {
    Text("屏蔽这位作者？")
}

internal val blockAuthorDescriptionText: @Composable () -> Unit = {
    Text("屏蔽后不再显示此账号的动态和评论。可在“我的 → 黑名单”中解除。")
}

internal val sendCommentButtonText: @Composable RowScope.() -> Unit = { Text("发送评论") }

internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val commentText: @Composable () -> Unit = {
    Text("评论")
}

internal val writeCommentText: @Composable () -> Unit = {
    Text("写评论")
}

internal val submitReportButtonText: @Composable RowScope.() -> Unit = { Text("提交举报") }

internal val cancelReportButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val reportPostMenuText: @Composable () -> Unit = {
    Text("举报动态")
}
