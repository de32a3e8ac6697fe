/*
 * Wraps an AppModel as a no-argument function that calls its endCall.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

internal class EndCallAction(private val receiver: AppModel) : () -> Unit {
    override operator fun invoke() = receiver.endCall()
}
