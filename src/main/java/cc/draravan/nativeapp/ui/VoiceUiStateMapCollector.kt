/*
 * Flow collector that casts each value to ChatVoiceUiState and sends downstream a copy with
 * durationMs and inputLevel set to zero.
 */
package cc.draravan.nativeapp.ui

import kotlinx.coroutines.flow.FlowCollector

private class VoiceUiStateMapCollector<in T>(
    private val downstream: FlowCollector<ChatVoiceUiState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as ChatVoiceUiState).copy(
                durationMs = 0L,
                inputLevel = 0.0f,
            ),
        )
    }
}
