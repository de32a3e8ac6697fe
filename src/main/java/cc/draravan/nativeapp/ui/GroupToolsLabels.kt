/*
 * Holds fixed composable lambdas that each render one Text with a Chinese label, so the group
 * tools screens can pass them straight into slots. Values used as button content carry a RowScope
 * receiver, which matches the content slot of Material3 buttons. The dialog title and field labels
 * take no receiver, which matches slots typed as a plain composable. Each value is a top-level
 * val, so one lambda instance is reused on every recomposition.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the group tools buttons, dialog title and field labels.

internal val copyInviteLinkButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("复制邀请链接")
}

internal val manageButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("管理")
}

internal val approveButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("通过")
}

internal val rejectButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("拒绝")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("关闭")
}

internal val setAdminButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("设为管理员")
}

internal val removeAdminButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("取消管理员")
}

internal val removeFromGroupButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("移出群组")
}

/**
 * The hour in this label is display text only; nothing here links it to any mute length.
 */
internal val muteOneHourButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("禁言 1 小时")
}

internal val unmuteButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("解除禁言")
}

internal val transferOwnerButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("转让群主")
}

internal val confirmButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("确认")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("取消")
}

/**
 * Without the RowScope receiver, this value cannot be passed where button content is expected.
 */
internal val confirmGroupActionTitle: @Composable () -> Unit = @Composable {
    Text("确认群组操作")
}

internal val friendUidLabel: @Composable () -> Unit = @Composable {
    Text("好友 UID")
}

internal val groupAnnouncementLabel: @Composable () -> Unit = @Composable {
    Text("群公告")
}
