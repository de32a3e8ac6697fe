/*
 * Turns the imported loadEmailAuthConfig extension on AppModel into a no-argument callback.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.loadEmailAuthConfig

internal class LoadEmailAuthConfigAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.loadEmailAuthConfig()
    }
}
