/*
 * Runs a launch block inside the model's loading state, skips it when the generation is stale, and
 * shows an error only while the generation is still current.
 */
package cc.draravan.nativeapp

import java.util.concurrent.CancellationException

internal suspend fun AppModel.runLaunchAction(generation: Long, block: suspend () -> Unit) {
    if (generation != epoch) return
    beginLoading()
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch == generation) {
            state.value = state.value.copy(error = error.message ?: "操作失败，请重试")
        }
    } finally {
        // The finally block pairs beginLoading with finishLoading, even on error or cancellation.
        finishLoading(generation)
    }
}
