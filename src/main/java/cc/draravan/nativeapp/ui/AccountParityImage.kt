/*
 * Turns a picked image into a JPEG data URL for a profile avatar or a 3:1 cover, and offers a
 * dialog for choosing the cover crop. profileImage takes the result of readImage, Base64-decodes
 * everything after its first comma into a bitmap, and passes that bitmap to encodeProfileBitmap.
 * encodeProfileBitmap center-crops the bitmap, scales it down, and lowers the JPEG quality until
 * the output fits a byte limit. The dialog keeps zoom and position state from its sliders,
 * rebuilds a preview crop on each change, and encodes that preview when confirmed.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Throws with a message when the decoded bytes are not a readable image.
 */
internal fun profileBitmap(context: Context, uri: android.net.Uri): android.graphics.Bitmap {
    val dataUrl = readImage(context, uri)
    val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: error("图片无法读取")
}

internal fun profileImage(context: Context, uri: android.net.Uri, cover: Boolean): String {
    val source = profileBitmap(context, uri)
    return try {
        encodeProfileBitmap(source, cover)
    } finally {
        // Runs even when encoding throws, so the decoded bitmap is always released.
        source.recycle()
    }
}

internal fun encodeProfileBitmap(source: android.graphics.Bitmap, cover: Boolean): String {
    val maxSide = if (cover) 1200 else 600
    val maxBytes = (if (cover) 600 else 300) * 1024
    val sourceWidth = source.width
    val sourceHeight = source.height
    // Covers are cropped to a 3:1 strip, avatars to a centered square.
    val cropWidth = if (cover) minOf(sourceWidth, sourceHeight * 3) else minOf(sourceWidth, sourceHeight)
    val cropHeight = if (cover) cropWidth / 3 else cropWidth
    // Only covers have a minimum size; any avatar size passes.
    require(!cover || (cropWidth >= 300 && cropHeight >= 100)) { "封面至少需要300 × 100像素" }
    // Example: a 4000×1000 cover gives cropWidth min(4000, 3000) = 3000 and cropHeight 1000, so
    // the crop starts at x 500, y 0.
    val cropped = android.graphics.Bitmap.createBitmap(
        source,
        (sourceWidth - cropWidth) / 2,
        (sourceHeight - cropHeight) / 2,
        cropWidth,
        cropHeight,
    )
    // The cover width is rounded down to a multiple of 3 so the height stays exact. For example, a
    // 1000-wide crop becomes 999×333, and a 3000-wide crop becomes 1200×400.
    val outputWidth = if (cover) min(maxSide, cropWidth) / 3 * 3 else min(maxSide, cropWidth)
    val outputHeight = if (cover) outputWidth / 3 else outputWidth
    val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true)
    try {
        val stream = ByteArrayOutputStream()
        var quality = 90
        // Lower the JPEG quality step by step until the result fits the size limit.
        do {
            stream.reset()
            check(scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, stream))
            quality -= 10
        } while (stream.size() > maxBytes && quality >= 30)
        // Still over the limit at quality 30 means failure.
        require(stream.size() <= maxBytes) { "图片压缩后仍过大，请选择较简单的照片" }
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    } finally {
        // Only intermediates that are distinct objects from the bitmaps they came from are
        // recycled, so the caller's source is left alone.
        if (scaled !== cropped && scaled !== source) scaled.recycle()
        if (cropped !== source) cropped.recycle()
    }
}

@Composable
internal fun ProfileCoverCropDialog(
    source: android.graphics.Bitmap,
    dismiss: () -> Unit,
    confirm: (String) -> Unit,
) {
    // Scale from 1 to 3 divides the widest 3:1 width. Horizontal and vertical choose what fraction
    // of the leftover margin lies before the crop.
    var scale by remember { mutableFloatStateOf(1f) }
    var horizontal by remember { mutableFloatStateOf(0.5f) }
    var vertical by remember { mutableFloatStateOf(0.5f) }
    var error by remember { mutableStateOf("") }
    val preview = remember(source, scale, horizontal, vertical) {
        // Example: a 3000×2000 source at scale 2 gives width 1500 and height 500. At 0.5 and 0.5
        // the crop starts at x 750, y 750.
        val width = (min(source.width, source.height * 3) / scale).toInt().coerceAtLeast(3)
        val alignedWidth = width / 3 * 3
        val height = alignedWidth / 3
        android.graphics.Bitmap.createBitmap(
            source,
            ((source.width - alignedWidth) * horizontal).toInt(),
            ((source.height - height) * vertical).toInt(),
            alignedWidth,
            height,
        )
    }
    // When a slider change produces a new preview, the old one is disposed and recycled unless it
    // is the source itself.
    DisposableEffect(preview) {
        onDispose {
            if (preview !== source) preview.recycle()
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                try {
                    // The preview is already 3:1, so encoding keeps all of it. A heavy zoom on a
                    // small image can fall under the 300×100 minimum and land in the catch.
                    confirm(encodeProfileBitmap(preview, cover = true))
                } catch (e: Exception) {
                    // A blank message leaves no error text shown.
                    error = e.message ?: ""
                }
            }) { Text("使用") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
        title = { Text("裁剪封面") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Image(
                    preview.asImageBitmap(),
                    contentDescription = "裁剪预览",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f),
                )
                Text("放大")
                Slider(value = scale, onValueChange = { scale = it }, valueRange = 1f..3f)
                Text("水平位置")
                Slider(value = horizontal, onValueChange = { horizontal = it }, valueRange = 0f..1f)
                Text("垂直位置")
                Slider(value = vertical, onValueChange = { vertical = it }, valueRange = 0f..1f)
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * The first two labels take a RowScope receiver so they fit into button content slots.
 */
internal val coverUseLabel: @Composable RowScope.() -> Unit = { Text("使用封面") }
internal val coverCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val parityCoverLabel: @Composable () -> Unit = { Text("调整3:1封面") }
