package cc.draravan.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state readers and writers, the pan-bounding step for the chat image gallery,
// and the launch helpers that drive its pager.

private fun readByteArray(state: MutableState<ByteArray?>): ByteArray? = state.value

private fun readString(state: MutableState<String?>): String? = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readOffset(state: MutableState<Offset>): Offset = state.value

private fun writeOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun readIntSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeIntSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

// Rescales the current pan to the new layout size and keeps it within bounds, then remembers the size.
private fun boundPanOffset(
    panLimit: Float,
    sizeState: MutableState<IntSize>,
    offsetState: MutableState<Offset>,
    size: IntSize,
) {
    val previousSize = readIntSize(sizeState)
    // A zero width or height means no earlier layout was recorded. Skipping it avoids dividing by
    // zero, and the pan stays as it is on the first call.
    if (previousSize.width > 0 && previousSize.height > 0) {
        // The pan scales with the size so the same spot stays in view. For example, x = 100 at
        // width 200 becomes 200 at width 400 before boundedPan limits it.
        writeOffset(
            offsetState,
            Offset(
                x = ChatInteractionPolicy.boundedPan(
                    readOffset(offsetState).x * size.width / previousSize.width,
                    size.width,
                    panLimit,
                ),
                y = ChatInteractionPolicy.boundedPan(
                    readOffset(offsetState).y * size.height / previousSize.height,
                    size.height,
                    panLimit,
                ),
            ),
        )
    }
    // The size is recorded on every call, so the next rescale uses this layout as its base.
    writeIntSize(sizeState, size)
}

/**
 * currentPage is read inside the launched coroutine, so the target is taken when it runs, not when
 * this function is called.
 */
private fun showPreviousPage(scope: CoroutineScope, state: PagerState) { val currentGalleryState: PagerState = state; scope.launch { currentGalleryState.animateScrollToPage(currentGalleryState.currentPage - 1) } }

private fun showNextPage(scope: CoroutineScope, state: PagerState) { val currentGalleryState: PagerState = state; scope.launch { currentGalleryState.animateScrollToPage(currentGalleryState.currentPage + 1) } }
