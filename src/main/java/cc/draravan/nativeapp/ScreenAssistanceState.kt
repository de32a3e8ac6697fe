/*
 * Immutable snapshot of one session, replaced through copy in the state flow; the defaults
 * describe the idle state.
 */
package cc.draravan.nativeapp

data class ScreenAssistanceState(
    val accountId: String = "",
    val sessionId: String = "",
    val question: String = "",
    val prepared: Boolean = false,
    val capturing: Boolean = false,
    val frames: Int = 0,
    val jobs: List<String> = emptyList(),
    val answers: List<String> = emptyList(),
    val message: String = "",
    val error: String = ""
)
