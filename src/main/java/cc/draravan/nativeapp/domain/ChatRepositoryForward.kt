/*
 * Seals a leased media file into a StagedChatMedia for forwarding, streaming it from disk under
 * the descriptor's mime type and name.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str

import java.io.File
import java.io.FileInputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * The result is also stored in staged before it returns, so the caller's ref holds it. use closes
 * the stream even if sealing throws, and seal gets a callback that throws once context is
 * cancelled.
 */
internal suspend fun ChatRepository.stageForwardMedia(
    lease: ChatMediaFileLease,
    descriptor: JSONObject,
    uid: String,
    directory: File,
    context: CoroutineContext,
    staged: Ref.ObjectRef<StagedChatMedia?>,
): StagedChatMedia = FileInputStream(lease.file).use { input ->
    StagedChatMedia.seal(
        input,
        lease.file.length(),
        descriptor.str("mime"),
        descriptor.str("name"),
        "direct",
        uid,
        "",
        directory,
        { context.ensureActive() },
    ).also { staged.element = it }
}
