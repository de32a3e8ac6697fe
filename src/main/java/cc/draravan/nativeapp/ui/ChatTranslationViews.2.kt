package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as file-level vals so every use shares one lambda instance; the RowScope receiver lets
 * these fill button content slots.
 */
private val translateMessageLabel: @Composable RowScope.() -> Unit = { Text("翻译此消息") }

private val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val refreshServiceLabel: @Composable RowScope.() -> Unit = { Text("刷新服务") }

private val chatTranslationTitle: @Composable () -> Unit = { Text("聊天翻译") }

private val retryTranslationLabel: @Composable RowScope.() -> Unit = { Text("重试翻译") }
