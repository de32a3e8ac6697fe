/*
 * Adapts a span function that takes an item to the index-based form that lazy grids call. It
 * passes the span scope through unchanged and looks up the entry in items.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan

private class ChatStickerPickerSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
