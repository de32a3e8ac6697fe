/*
 * Compose content lambdas with fixed Chinese labels and icons for chat screens: search, two-sided
 * auto-delete settings, suggestions, quoting, an image viewer, forwarding and message deletion.
 * Each is a top-level val that callers can pass straight into a slot parameter. The receiver type
 * shows which slot a lambda fits: RowScope for button content, LazyItemScope for a lazy list item,
 * and none for plain slots such as titles or placeholders. No state is held.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val searchCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}

internal val searchPlaceholderText: @Composable () -> Unit = {
    Text(text = "输入关键词")
}

/**
 * Shown as the list item when a search finds nothing among the records loaded so far, with 20dp
 * padding on every side.
 */
internal val searchNoMatchItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "当前已加载记录中没有匹配结果",
        modifier = Modifier.padding(all = 20.dp)
    )
}

internal val autoDeleteDoneText: @Composable RowScope.() -> Unit = {
    Text(text = "完成")
}

internal val autoDeleteTitleText: @Composable () -> Unit = {
    Text(text = "双方聊天自动删除")
}

internal val refreshAutoDeleteSettingsText: @Composable RowScope.() -> Unit = {
    Text(text = "刷新双方设置")
}

internal val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "确认")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}

internal val insertIntoInputText: @Composable RowScope.() -> Unit = {
    Text(text = "放入输入框")
}

internal val suggestionCloseText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}

/**
 * Same text as suggestionCloseText, kept as a separate value.
 */
internal val suggestionSecondCloseText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}

internal val intentLabelText: @Composable () -> Unit = {
    Text(text = "我想表达的意思（可选）")
}

/**
 * The icon has no visible text, so its content description, "cancel quote", is what accessibility
 * services read out.
 */
internal val cancelQuoteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "取消引用"
    )
}

/**
 * White is set explicitly here and in the image viewer's chevrons and close label below, rather
 * than taken from the theme.
 */
internal val retryImageLoadText: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试加载图片",
        color = Color.White
    )
}

internal val previousImageIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ChevronLeft,
        contentDescription = "上一张图片",
        tint = Color.White
    )
}

internal val nextImageIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ChevronRight,
        contentDescription = "下一张图片",
        tint = Color.White
    )
}

internal val imageViewerCloseText: @Composable RowScope.() -> Unit = {
    Text(
        text = "关闭",
        color = Color.White
    )
}

internal val confirmForwardText: @Composable RowScope.() -> Unit = {
    Text(text = "确认转发")
}

internal val forwardCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}

internal val refetchDeletePermissionText: @Composable RowScope.() -> Unit = {
    Text(text = "重新获取删除权限")
}

/**
 * Same text as refetchDeletePermissionText, kept as a separate value.
 */
internal val refetchDeletePermissionSecondText: @Composable RowScope.() -> Unit = {
    Text(text = "重新获取删除权限")
}

/**
 * Deletes only for the current user, while deleteForBothText also deletes for the other party.
 */
internal val deleteForMeText: @Composable RowScope.() -> Unit = {
    Text(text = "仅为我删除")
}

internal val deleteForBothText: @Composable RowScope.() -> Unit = {
    Text(text = "同时为对方删除")
}

internal val deleteCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}

internal val deleteMessageTitleText: @Composable () -> Unit = {
    Text(text = "删除这条消息？")
}
