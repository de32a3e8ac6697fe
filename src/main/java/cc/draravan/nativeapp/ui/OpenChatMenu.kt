/*
 * Callback that shows the chat menu by setting its shared flag to true.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

private class OpenChatMenu(
    private val chatMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        chatMenu.value = true
    }
}
