/*
 * Immutable snapshot of the voice recorder UI: its phase, elapsed time, input level and failure
 * text, with flags derived only from the phase.
 */
package cc.draravan.nativeapp.ui

data class ChatVoiceUiState(
    val phase: ChatVoicePhase = ChatVoicePhase.Idle,
    val durationMs: Long = 0L,
    val inputLevel: Float = 0f,
    val failure: String = "",
) {
    val recording: Boolean get() = phase == ChatVoicePhase.Recording
    /**
     * True in Recording, Limiting and Limited; false while Idle, Preparing or Finishing.
     */
    val canFinish: Boolean get() = phase in setOf(ChatVoicePhase.Recording, ChatVoicePhase.Limiting, ChatVoicePhase.Limited)
    val active: Boolean get() = phase != ChatVoicePhase.Idle
}
