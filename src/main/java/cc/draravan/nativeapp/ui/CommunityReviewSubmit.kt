/*
 * Submits a community review via the model, holding busy true during the call, clearing error
 * first and filling it on failure; done runs only on success.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.AppModel
import java.util.concurrent.CancellationException

internal suspend fun submitCommunityReview(
    model: AppModel,
    id: String,
    promotion: Boolean,
    done: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    reason: MutableState<String>,
    note: MutableState<String>,
) {
    busy.value = true
    error.value = ""
    try {
        model.reviewCommunity(
            id,
            promotion,
            reason.value,
            note.value,
        )
        done()
    } catch (cause: CancellationException) {
        // Rethrown so cancelling the coroutine is not shown as an error.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "提交失败，请重试"
    } finally {
        busy.value = false
    }
}
