package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

private val reportAdLabel: @Composable RowScope.() -> Unit = { Text("举报广告") }

private val cancelActionLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Unlike the labels above, this has no RowScope receiver, so it fits plain composable slots.
 */
private val reviewNoteTitle: @Composable () -> Unit = { Text("审核说明") }
