/*
 * Shows a full-screen editor that decodes a photo's bytes off the main thread, lets the user edit
 * it with the tools "裁剪", "涂鸦" and "马赛克", and passes the result to send as JPEG bytes. While
 * decoding, it shows a dialog with a progress bar or the load error, and it switches to the editor
 * once a bitmap exists. Every background job wraps its work in bitmaps.begin() and bitmaps.end(),
 * does the pixel work on Dispatchers.Default, and writes Compose state only after ensureActive.
 * Each applied edit replaces base and appends the previous bitmap to a size-limited undo list. One
 * frame later, bitmaps.releaseExcept receives the list of bitmaps still in use.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChatPhotoEditor(
    bytes: ByteArray,
    send: (ByteArray) -> Unit,
    dismiss: () -> Unit,
) {
    // A new holder is created for each bytes array, and every remember below uses the same key, so
    // opening another photo resets loading and editing state together.
    val bitmaps = remember(bytes) { ChatPhotoBitmaps() }
    var base by remember(bytes) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(bytes) { mutableStateOf(true) }
    var loadError by remember(bytes) { mutableStateOf("") }
    // DisposableEffect must return a DisposableEffectResult, and ChatPhotoBitmapsDisposable
    // supplies it; it is disposed when the holder is replaced or the editor leaves composition.
    DisposableEffect(bitmaps) { ChatPhotoBitmapsDisposable(bitmaps) }
    LaunchedEffect(bitmaps) {
        // If begin() refuses, nothing is decoded and end() is not called, because the try block is
        // never entered.
        if (!bitmaps.begin()) return@LaunchedEffect
        try {
            val loaded = withContext(Dispatchers.Default) {
                decodeChatPhoto(bytes, bitmaps)
            }
            // Drops the result if the effect was cancelled while decoding ran, so no state is
            // written for a holder that has been replaced.
            ensureActive()
            base = loaded
        } catch (error: CancellationException) {
            // kotlinx's CancellationException is this same Java class, so rethrowing it keeps
            // coroutine cancellation from being reported as a load error.
            throw error
        } catch (error: Exception) {
            loadError = error.message ?: "图片无法打开"
        } finally {
            // end() pairs with the successful begin() on every exit path, including failure and
            // cancellation.
            bitmaps.end()
            loading = false
        }
    }
    val decoded = base
    // Until a bitmap exists, only this dialog is shown: a progress bar while loading, otherwise
    // the error message or a fallback text.
    if (decoded == null) {
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { DismissLabel() } },
            title = { AlertTitle() },
            text = {
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                else Text(loadError.ifBlank { "无法打开图片" })
            },
        )
        // Because of this return, the editor state below is first remembered only after decoding
        // succeeds.
        return
    }
    var busy by remember(bytes) { mutableStateOf(false) }
    var tool by remember(bytes) { mutableStateOf("涂鸦") }
    var color by remember(bytes) { mutableIntStateOf(Color.Black.toArgb()) }
    // Brush width as a fraction of the image's width: the preview draws lines brush * imageWidth
    // wide, so 0.035 on a 1080 px-wide display gives about 38 px.
    var brush by remember(bytes) { mutableFloatStateOf(0.035f) }
    // Stroke points, normalized to the image size (0..1).
    var points by remember(bytes) { mutableStateOf<List<Offset>>(emptyList()) }
    // Previous bitmaps, oldest first; the last entry is the one undo restores.
    var undo by remember(bytes) { mutableStateOf<List<Bitmap>>(emptyList()) }
    var canvasSize by remember(bytes) { mutableStateOf(IntSize.Zero) }
    var error by remember(bytes) { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Applies the pending stroke or crop to the current image and keeps the old one for undo.
    fun commit() {
        // Ignores calls while another edit runs or when nothing has been drawn.
        if (busy || points.isEmpty()) return
        val source = base ?: return
        // Takes a snapshot of the inputs before clearing points and going async, so changes to
        // tool, brush or color during the edit don't affect it.
        val path = points
        val selectedTool = tool
        val selectedBrush = brush
        val selectedColor = color
        points = emptyList()
        busy = true
        scope.launch {
            // busy is reset here because the finally below is never reached when begin() refuses.
            if (!bitmaps.begin()) {
                busy = false
                return@launch
            }
            try {
                val next = withContext(Dispatchers.Default) {
                    applyChatPhotoStroke(bitmaps, source, selectedTool, path, selectedBrush, selectedColor)
                }
                ensureActive()
                // The source bitmap joins the history, and the oldest entries are dropped first;
                // retainedUndoCount picks how many to keep from each bitmap's allocation size in
                // bytes.
                val history = undo + source
                undo = history.takeLast(
                    ChatInteractionPolicy.retainedUndoCount(history.map { it.allocationByteCount.toLong() }),
                )
                base = next
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "编辑未完成"
            } finally {
                bitmaps.end()
                busy = false
            }
        }
    }

    // Reruns whenever the shown bitmap or the undo list changes, which covers the load, every edit
    // and every undo.
    LaunchedEffect(decoded, undo) {
        // Wait one frame so no bitmap still on screen gets released.
        withFrameNanos { }
        bitmaps.releaseExcept(undo + listOfNotNull(base))
    }
    // Outside taps and back presses are ignored while busy; usePlatformDefaultWidth = false lets
    // the surface fill the screen.
    Dialog(
        onDismissRequest = { if (!busy) dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = dismiss, enabled = !busy) { CancelLabel() }
                    Text(
                        "编辑图片", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Sending follows the same snapshot and begin/end pattern as commit, but
                    // leaves points and the undo list untouched.
                    TextButton(
                        onClick = {
                            val current = base ?: return@TextButton
                            val draft = points
                            val mode = tool
                            val size = brush
                            val paint = color
                            busy = true
                            scope.launch {
                                if (!bitmaps.begin()) {
                                    busy = false
                                    return@launch
                                }
                                try {
                                    val edited = withContext(Dispatchers.Default) {
                                        // Pending points are rendered here too. A crop area that
                                        // was selected but not applied is still included in what
                                        // is sent; with none the photo goes as it is.
                                        if (draft.isEmpty()) current else applyChatPhotoStroke(bitmaps, current, mode, draft, size, paint)
                                    }
                                    ensureActive()
                                    send(
                                        withContext(Dispatchers.Default) {
                                            // Encodes as JPEG at quality 87; a false return from
                                            // compress becomes an error shown in the editor
                                            // instead of a send.
                                            ByteArrayOutputStream().also { output ->
                                                if (!edited.compress(Bitmap.CompressFormat.JPEG, 87, output)) {
                                                    throw IllegalStateException("图片保存失败")
                                                }
                                            }.toByteArray()
                                        },
                                    )
                                    // dismiss runs only after send returns without throwing.
                                    dismiss()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    error = exception.message ?: "编辑未完成"
                                } finally {
                                    bitmaps.end()
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { SaveLabel() }
                }
                val image = base!!
                // Fits the image inside the canvas, keeping its aspect ratio. With a 1080×1600
                // canvas and a 4000×3000 image, the scale is min(0.27, 0.533) = 0.27, giving
                // 1080×810 drawn at offset (0, 395). Before the first size callback the scale is
                // 1.
                val fitScale = if (canvasSize.width > 0 && canvasSize.height > 0) {
                    minOf(
                        canvasSize.width.toFloat() / image.width,
                        canvasSize.height.toFloat() / image.height,
                    )
                } else 1f
                val imageWidth = image.width * fitScale
                val imageHeight = image.height * fitScale
                val imageOffset = Offset(
                    (canvasSize.width - imageWidth) / 2f,
                    (canvasSize.height - imageHeight) / 2f,
                )
                Canvas(
                    Modifier.weight(1f).fillMaxWidth()
                        .background(Color(0xFF171B24))
                        .onSizeChanged { canvasSize = it }
                        .pointerInput(image, tool, canvasSize, busy) {
                            if (busy) return@pointerInput
                            // Maps a touch to image-relative coordinates, clamped to the image
                            // edges; with the geometry above, a touch at (540, 800) becomes (0.5,
                            // 0.5).
                            fun normalize(position: Offset) = Offset(
                                ((position.x - imageOffset.x) / imageWidth).coerceIn(0f, 1f),
                                ((position.y - imageOffset.y) / imageHeight).coerceIn(0f, 1f),
                            )
                            // In crop mode, points always holds two entries: the drag start and
                            // the current position. Other tools append every position and commit
                            // when the drag ends, while a crop waits for the apply button.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    val point = normalize(offset)
                                    points = if (tool == "裁剪") listOf(point, point) else listOf(point)
                                },
                                onDragEnd = { if (tool != "裁剪") commit() },
                            ) { change, _ ->
                                change.consume()
                                val point = normalize(change.position)
                                points = if (tool == "裁剪") {
                                    listOf(points.first(), point)
                                } else {
                                    points + point
                                }
                            }
                        },
                ) {
                    drawImage(
                        image.asImageBitmap(),
                        dstOffset = IntOffset(imageOffset.x.roundToInt(), imageOffset.y.roundToInt()),
                        dstSize = IntSize(imageWidth.roundToInt(), imageHeight.roundToInt()),
                    )
                    if (points.isNotEmpty()) {
                        // Converts the normalized points back to canvas pixels using the same
                        // offset and size the image is drawn with.
                        val shown = points.map { point ->
                            Offset(imageOffset.x + point.x * imageWidth, imageOffset.y + point.y * imageHeight)
                        }
                        if (tool == "裁剪" && shown.size > 1) {
                            val left = minOf(shown.first().x, shown.last().x)
                            val top = minOf(shown.first().y, shown.last().y)
                            val size = Size(abs(shown.last().x - shown.first().x), abs(shown.last().y - shown.first().y))
                            // The wide black outline under the thin white one keeps the selection
                            // visible on both light and dark images.
                            drawRect(
                                Color.Black, Offset(left, top), size,
                                style = Stroke(width = 5.dp.toPx()),
                            )
                            drawRect(
                                Color.White, Offset(left, top), size,
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        } else {
                            // Draws the pending stroke as round-capped segments between
                            // consecutive points, so a single point draws nothing until the finger
                            // moves.
                            shown.zipWithNext().forEach { (start, end) ->
                                drawLine(
                                    Color(color), start, end,
                                    strokeWidth = brush * imageWidth,
                                    cap = StrokeCap.Round,
                                )
                            }
                        }
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Switching tools drops any pending points, so a crop selection is never read
                    // as a stroke or the reverse.
                    listOf("裁剪", "涂鸦", "马赛克").forEach { item ->
                        TextButton(
                            onClick = { tool = item; points = emptyList() },
                            enabled = !busy,
                        ) {
                            Text(item + if (tool == item) " ✓" else "")
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = {
                            undo.lastOrNull()?.let {
                                base = it
                                undo = undo.dropLast(1)
                                points = emptyList()
                            }
                        },
                        enabled = undo.isNotEmpty() && !busy,
                    ) { UndoLabel() }
                    if (tool == "裁剪") {
                        // Enabled as soon as a crop drag starts, since onDragStart already stores
                        // two points.
                        TextButton(onClick = ::commit, enabled = points.size > 1 && !busy) {
                            ApplyLabel()
                        }
                    } else {
                        // Keeps the brush width between 1.5% and 12% of the image width.
                        Slider(
                            value = brush, onValueChange = { brush = it },
                            modifier = Modifier.weight(1f), enabled = !busy,
                            valueRange = 0.015f..0.12f,
                        )
                        TextButton(
                            onClick = {
                                color = if (color == Color.Black.toArgb()) Color.Red.toArgb() else Color.Black.toArgb()
                            },
                            enabled = !busy,
                        ) { Text(if (color == Color.Black.toArgb()) "黑色" else "红色") }
                    }
                }
                // Hint text for the current tool; any tool other than the two named ones shows the
                // general note.
                Text(
                    when (tool) {
                        "裁剪" -> "拖动选择保留的区域。"
                        "马赛克" -> "涂抹需要遮挡的区域；重要隐私建议用实色涂鸦覆盖。"
                        else -> "修改只用于本次发送，不改变相册原图。"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * These helpers only return fixed Text labels for the buttons and the dialog title.
 */
@Composable
private fun DismissLabel() = Text("关闭")

@Composable
private fun AlertTitle() = Text("编辑图片")

@Composable
private fun CancelLabel() = Text("取消")

@Composable
private fun SaveLabel() = Text("发送")

@Composable
private fun UndoLabel() = Text("撤销")

@Composable
private fun ApplyLabel() = Text("应用")
