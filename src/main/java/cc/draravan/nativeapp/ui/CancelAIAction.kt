/*
 * Zero-argument callback that forwards to the model's cancelAI call.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class CancelAIAction(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelAI()
    }
}
