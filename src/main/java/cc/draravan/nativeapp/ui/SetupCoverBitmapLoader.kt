/*
 * Fetches the cover image at a Uri as a Bitmap through profileBitmap; callers must handle a null
 * result.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class SetupCoverBitmapLoader(
    private val context: Context,
    private val uri: Uri,
) {
    fun load(): Bitmap? {
        return profileBitmap(context, uri)
    }
}
