/*
 * Wraps AppModel.confirmRegistration as a no-argument function object for callers to invoke.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class ConfirmRegistrationAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.confirmRegistration()
    }
}
