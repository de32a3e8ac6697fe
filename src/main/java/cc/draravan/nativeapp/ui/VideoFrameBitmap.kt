/*
 * Grabs the first sync frame of a video file on the IO dispatcher as a preview bitmap no larger
 * than 420 by 296, then hands it to pixels.own. Any exception along the way yields null.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.core.graphics.scale
import java.io.File
import java.io.FileInputStream
import kotlin.io.use
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun videoFrameBitmap(source: File, pixels: ChatPhotoBitmaps): Bitmap? =
    withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            // The stream is closed once setDataSource returns; the retriever itself is released in
            // finally whatever happens.
            FileInputStream(source).use { input -> retriever.setDataSource(input.fd) }
            // On API 27 and later, scaling happens during extraction, so no full-size frame is
            // decoded.
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    420,
                    296,
                )
            } else {
                // Without scaled extraction, decode the full frame only when the policy allows it, then shrink it.
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                // Missing or unparsable dimensions become 0 and are passed to the policy as such.
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                if (!ChatInteractionPolicy.mayDecodeUnscaledCover(width, height)) {
                    null
                } else retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { decoded ->
                    val scale = min(
                        1f,
                        min(420f / decoded.width, 296f / decoded.height),
                    )
                    // For example, a 1920x1080 frame gives scale min(1, 0.21875, 0.274) = 0.21875
                    // and a 420x236 result; a 320x240 frame gives scale 1 and is returned as
                    // decoded.
                    if (scale >= 1f) decoded else {
                        try {
                            decoded.scale(
                                (decoded.width * scale).toInt().coerceAtLeast(1),
                                (decoded.height * scale).toInt().coerceAtLeast(1),
                            )
                        } finally {
                            // The full-size frame is recycled after scaling, even when scaling
                            // throws.
                            decoded.recycle()
                        }
                    }
                }
            }
            frame?.let(pixels::own)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
