/*
 * Fills the prompt with the source's "text" between a fixed lead-in and a trailing question cue,
 * then sets the action state to "chat".
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class AIPromptAboutAnswerAction(
    private val source: JSONObject,
    private val promptState: androidx.compose.runtime.MutableState<String>,
    private val actionState: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        promptState.value = "关于这段回答：\n${source.str("text")}\n\n我的问题是："
        actionState.value = "chat"
    }
}
