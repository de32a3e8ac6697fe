/*
 * Function object whose only action is calling recoverPendingAI on the model.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

private class MeetingNotesRecoverPendingAi(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.recoverPendingAI()
    }
}
