/*
 * Exposes the model's screen-assistance refresh as a plain no-argument callback.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class RefreshScreenAssistanceAction(private val model: AppModel) : () -> Unit {
  override fun invoke() {
    model.refreshScreenAssistance()
  }
}
