/*
 * Passes photo reading straight to readImage and returns its string result.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri

internal suspend fun readPhotoImage(context: Context, uri: Uri): String = readImage(context, uri)
