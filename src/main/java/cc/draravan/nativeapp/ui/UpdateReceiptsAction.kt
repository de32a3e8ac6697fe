/*
 * Adapts the model's receipt-setting update into a callback that takes the enabled flag.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.updateReceipts

private fun updateReceiptsAction(model: AppModel) = { enabled: Boolean -> model.updateReceipts(enabled) }
