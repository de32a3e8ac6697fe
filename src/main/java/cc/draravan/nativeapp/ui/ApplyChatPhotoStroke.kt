/*
 * Renders one stroke onto the source bitmap with ChatPhotoRaster, passes that bitmap to pixels.own
 * and returns what own returns.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset

internal suspend fun applyChatPhotoStroke(
    pixels: ChatPhotoBitmaps,
    source: Bitmap,
    selectedTool: String,
    path: List<Offset>,
    selectedBrush: Float,
    selectedColor: Int,
): Bitmap =
    pixels.own(
        ChatPhotoRaster.apply(
            source, selectedTool, path, selectedBrush, selectedColor,
        ),
    )
