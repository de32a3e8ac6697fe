/*
 * Downloads a media item into a temporary file, decrypts it into a lease that is also published
 * through the ref, and deletes the temporary file on success or failure.
 */
package cc.draravan.nativeapp.domain

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun ChatRepository.mediaFileLease(
    directory: File,
    media: JSONObject,
    lease: Ref.ObjectRef<ChatMediaFileLease?>,
): ChatMediaFileLease {
    ChatMediaFiles.prepareDirectory(directory)
    val temporary = File.createTempFile("draravan-download-", ".tmp", directory)
    try {
        downloadMediaFile(media, temporary)
    } catch (failure: Throwable) {
        temporary.delete()
        throw failure
    }
    // The caller's context is captured so the decrypt callback can check whether the calling
    // coroutine was cancelled.
    val callerContext = coroutineContext
    val result = try {
        ChatMediaFiles.decrypt(media, temporary, directory) { callerContext.ensureActive() }
            .also { lease.element = it }
    } catch (failure: Throwable) {
        temporary.delete()
        throw failure
    }
    temporary.delete()
    return result
}
