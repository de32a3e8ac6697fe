/*
 * Builds a prompt from a caller-supplied instruction and the source's "text", then sets the action
 * state to "chat".
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class AIPromptInstructionAction(
    private val source: JSONObject,
    private val promptState: androidx.compose.runtime.MutableState<String>,
    private val actionState: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(instruction: String) {
        // For instruction "Summarize" and text "abc", the prompt becomes "Summarize\n\nabc".
        promptState.value = "$instruction\n\n${source.str("text")}"
        actionState.value = "chat"
    }
}
