/*
 * Zero-argument callback that forwards to the model's recoverPendingAI call.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class RecoverPendingAIAction(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.recoverPendingAI()
    }
}
