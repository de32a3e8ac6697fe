/*
 * Wraps model.leaveMeeting as a plain () -> Unit callback.
 */
package cc.draravan.nativeapp

private class LeaveMeetingOwner(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() = model.leaveMeeting()
}
