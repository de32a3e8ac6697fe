package cc.draravan.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

import cc.draravan.nativeapp.data.map

/**
 * Refreshes the product feature map every thirty seconds while this sync
 * generation is current.
 */
internal suspend fun CoroutineScope.runProductConfigLoop(generation: Long, model: AppModel) {
    while (isActive && generation == model.epoch) {
        try {
            val response = model.api.request("/api/product/config")
            // Checked after the request returns so a response from a stale generation or a
            // cancelled loop never overwrites newer state.
            ensureActive()
            if (generation == model.epoch) {
                model.state.value = model.state.value.copy(productFeatures = map(response, "features"))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Failures are retried after the next delay.
        }
        // Runs after failures too, so a failed request is retried thirty seconds later.
        delay(30_000)
    }
}
