/*
 * Turns drag gestures over the displayed photo into normalized points kept in shared Compose
 * state. Each pointer position is taken relative to origin and divided by the display size, then
 * clamped to 0..1 on both axes. For the 裁剪 tool only the start point and current point are kept,
 * and nothing is committed on release. For other tools the stroke grows through
 * ChatInteractionPolicy.appendStroke and is passed to commitChatPhotoEdit when the drag ends.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class ChatPhotoDragHandler(
    private val busy: MutableState<Boolean>,
    private val origin: Offset,
    private val displayWidth: Float,
    private val displayHeight: Float,
    private val points: MutableState<List<Offset>>,
    private val tool: MutableState<String>,
    private val scope: CoroutineScope,
    private val bitmap: MutableState<Bitmap>,
    private val brush: MutableFloatState,
    private val color: MutableIntState,
    private val pixels: ChatPhotoBitmaps,
    private val history: MutableState<List<Bitmap>>,
    private val error: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When busy is already true on entry, the handler returns without starting drag detection,
        // so no points are recorded in that run.
        if (busy.value) return
        detectDragGestures(
            onDragStart = { offset ->
                val x = ((offset.x - origin.x) / displayWidth).coerceIn(0f, 1f)
                val y = ((offset.y - origin.y) / displayHeight).coerceIn(0f, 1f)
                points.value = listOf(Offset(x, y))
            },
            onDragEnd = {
                if (tool.value != "裁剪") {
                    commitChatPhotoEdit(
                        scope, busy, points, bitmap, tool, brush, color,
                        pixels, history, error,
                    )
                }
            },
            onDragCancel = { points.value = emptyList() },
        ) { change, _ ->
            change.consume()
            // Example: origin (10, 20), display 200 by 100 and pointer at (110, 70) give (0.5,
            // 0.5); a pointer past the photo's edge is clamped to 0 or 1.
            val x = ((change.position.x - origin.x) / displayWidth).coerceIn(0f, 1f)
            val y = ((change.position.y - origin.y) / displayHeight).coerceIn(0f, 1f)
            val next = Offset(x, y)
            val updated = if (tool.value == "裁剪") {
                // first() relies on onDragStart having stored the start point, so in this mode the
                // list always holds exactly the anchor and the latest point.
                listOf(points.value.first(), next)
            } else {
                ChatInteractionPolicy.appendStroke(points.value, next)
            }
            points.value = updated
        }
    }
}
