package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these lambdas go straight into button content slots. The plain ones
 * suit title and placeholder slots.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
internal val addFriendTitle: @Composable () -> Unit = { Text("添加好友") }
internal val uidOrLinkHint: @Composable () -> Unit = { Text("对方 UID 或好友链接") }
/**
 * The icon has no content description because the text beside it already names the button for
 * screen readers.
 */
internal val scanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
    Text("扫一扫")
}
internal val searchLabel: @Composable RowScope.() -> Unit = { Text("搜索") }
internal val receivedRequestsTitle: @Composable () -> Unit = { Text("收到的申请") }
internal val sentRequestsTitle: @Composable () -> Unit = { Text("发出的申请") }
/**
 * This icon has no text label beside it, so its description is what screen readers announce.
 */
internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "刷新好友申请") }
internal val acceptLabel: @Composable RowScope.() -> Unit = { Text("接受") }
internal val rejectLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("保存") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val remarkTitle: @Composable () -> Unit = { Text("好友备注") }
internal val remarkHint: @Composable () -> Unit = { Text("备注名，最多40字") }
