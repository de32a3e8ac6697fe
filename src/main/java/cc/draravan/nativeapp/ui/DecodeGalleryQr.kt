package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.RGBLuminanceSource

/**
 * Bitmap is recycled in `finally`, so it is freed even when decoding throws.
 */
private fun decodeGalleryQr(
    context: Context,
    uri: Uri,
): String? {
    val bitmap = profileBitmap(context, uri)
    try {
        // One ARGB int per pixel, row by row, matching the stride passed below.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return decodeFriendQR(source)
    } finally {
        bitmap.recycle()
    }
}
