/*
 * Holds fixed Chinese label composables, defined once as shared lambdas; the first three have a
 * RowScope receiver, matching row-scoped slots such as Material3 button content.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val copyLabel: @Composable RowScope.() -> Unit = { Text("复制") }
internal val askLabel: @Composable RowScope.() -> Unit = { Text("追问") }
internal val moreLabel: @Composable RowScope.() -> Unit = { Text("更多") }
internal val readAloudLabel: @Composable () -> Unit = { Text("朗读 / 停止") }
internal val refineLabel: @Composable () -> Unit = { Text("再详细一点") }
internal val shortenLabel: @Composable () -> Unit = { Text("更简短一些") }
