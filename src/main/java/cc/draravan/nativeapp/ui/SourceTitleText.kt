/*
 * Composable label that shows a source's "title" behind its bracketed position number, limited to
 * two lines.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class SourceTitleText(
    private val index: Int,
    private val source: JSONObject,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        // index is zero-based, so index 0 shows as "[1] title".
        Text("[${index + 1}] ${source.str("title")}", maxLines = 2)
    }
}
