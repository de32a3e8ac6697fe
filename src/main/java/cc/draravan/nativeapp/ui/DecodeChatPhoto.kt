/*
 * Decodes image bytes on the IO dispatcher into an ARGB_8888 bitmap and passes it to pixels.own.
 * Input that is empty or over 8 MiB is rejected, and large images are downscaled by a power-of-two
 * sample.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeChatPhoto(bytes: ByteArray, pixels: ChatPhotoBitmaps): Bitmap =
    withContext(Dispatchers.IO) {
        require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024) {
            "图片超过安全大小限制"
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        var sample = 1
        // Example: a longest side of 5000 gives 5000 and then 2500, both over 2048, then 1250, so
        // sample ends at 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        pixels.own(
            checkNotNull(
                BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    },
                )
            ) { "无法解码图片" },
        )
    }
