/*
 * Function object whose only action is calling refreshMeetingParticipation on the model.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

private class MeetingPollRefreshParticipation(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.refreshMeetingParticipation()
    }
}
