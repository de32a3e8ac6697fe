/*
 * Callback that hides the chat menu by setting its shared flag to false.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

private class CloseChatMenu(
    private val chatMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        chatMenu.value = false
    }
}
