/*
 * Runs a retrying loop that asks the repository to recover pending media uploads and publishes
 * each upload's progress, then a null progress on completion, under a per-conversation key. The
 * generation captured at the start gates every publish and ends the loop once the model's epoch
 * changes. A failure whose code is in expiredSessionCodes logs the user out and sets an error
 * message; any other failure waits five seconds before the next attempt.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.recoverForegroundMedia(
    model: AppModel,
    generation: Long,
    repository: ChatRepository,
) {
    val account = model.state.value.account
    // The uid is read once, so every key stays tied to the account that was current when recovery
    // began.
    val currentUid = account?.let { str(it, "id") } ?: ""
    while (isActive) {
        // Stop once a newer session generation has taken over.
        if (generation != model.epoch) return
        try {
            repository.recoverPendingMedia(
                { message, progress ->
                    if (generation == model.epoch) {
                        model.publishChatUpload(uploadKey(currentUid, message), progress, generation)
                    }
                },
                { message ->
                    if (generation == model.epoch) {
                        model.publishChatUpload(uploadKey(currentUid, message), null, generation)
                    }
                },
            )
        } catch (error: CancellationException) {
            // The exception is rethrown so that coroutine cancellation is not swallowed by the
            // generic Exception handler below.
            throw error
        } catch (error: ApiFailure) {
            if (generation == model.epoch && error.code in expiredSessionCodes) {
                model.logout()
                model.state.value = model.state.value.copy(
                    error = "登录已失效，请重新登录",
                )
                return
            }
            delay(5000)
        } catch (error: Exception) {
            delay(5000)
        }
    }
}

/**
 * For example, uid u1 in conversation group:42 gives u1|group:42, and a friend chat with peer p7
 * gives u1|friend:p7.
 */
private fun uploadKey(currentUid: String, message: NativeMessage): String =
    "$currentUid|${
        if (message.conversationKey.startsWith("group:")) message.conversationKey
        else "friend:${message.peerUid}"
    }"
