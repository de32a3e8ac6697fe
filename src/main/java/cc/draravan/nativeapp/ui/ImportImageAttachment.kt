/*
 * Suspend function object that reads the image at a URI and returns its bytes as a
 * MediaAttachment.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri
import android.util.Base64

import cc.draravan.nativeapp.domain.MediaAttachment

import kotlinx.coroutines.CoroutineScope

internal class ImportImageAttachment(
    private val appContext: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> MediaAttachment {
    override suspend fun invoke(scope: CoroutineScope): MediaAttachment {
        // Only the text after the first comma is kept; when there is no comma, substringAfter
        // returns the whole string.
        val data = readImage(appContext, uri).substringAfter(',')
        // The decoded bytes are labelled image/jpeg whatever the source format.
        return MediaAttachment(Base64.decode(data, Base64.DEFAULT), "image/jpeg")
    }
}
