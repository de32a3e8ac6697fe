/*
 * Exposes AppModel.logout as a reusable no-argument callback object.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class LogoutAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.logout()
    }
}
