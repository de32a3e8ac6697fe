/*
 * Reads a QR code's text from a gallery image. The image is loaded as a bitmap, its pixels are
 * copied into a luminance source, and the result goes to a binarizing QR reader that returns null
 * when nothing decodes.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

internal fun decodeGalleryQr(
    context: Context,
    uri: Uri,
): String? {
    val bitmap = profileBitmap(context, uri)
    try {
        // One int per pixel in row-major order with stride equal to width, so a 100x80 bitmap
        // needs 8000 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return decodeFriendQR(source)
    } finally {
        // Runs even when decoding throws, because the pixels were already copied out.
        bitmap.recycle()
    }
}

/** The text of the QR code in the frame, or null when none can be read. */
internal fun decodeFriendQR(source: LuminanceSource): String? = try {
    // TRY_HARDER trades speed for a more thorough search of the frame.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
} catch (_: ReaderException) {
    // Only ReaderException is mapped to null; any other exception propagates.
    null
}
