package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits these labels into a button's content slot directly.
 */
internal val coverUseLabel: @Composable RowScope.() -> Unit = { Text("使用封面") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val parityCoverLabel: @Composable () -> Unit = { Text("调整3:1封面") }
