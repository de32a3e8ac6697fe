/*
 * Effect cleanup that sets the shared active flag to false when its effect is disposed.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActiveDisposer(
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
    }
}
