/*
 * Stages of a voice recording, from which ChatVoiceUiState derives its flags.
 */
package cc.draravan.nativeapp.ui

enum class ChatVoicePhase {
    Idle,
    Preparing,
    Recording,
    Limiting,
    Limited,
    Finishing,
}
