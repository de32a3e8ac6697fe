/*
 * Wraps the model's closure cancellation in a no-argument callback for a UI handler.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.cancelClosure

private fun cancelClosureAction(model: AppModel) = { model.cancelClosure() }
