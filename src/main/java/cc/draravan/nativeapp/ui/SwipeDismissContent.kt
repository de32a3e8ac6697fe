/*
 * Adapts a composable row to RowScope content by ignoring the scope and calling the row.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class SwipeDismissContent(
    private val row: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        row()
    }
}
