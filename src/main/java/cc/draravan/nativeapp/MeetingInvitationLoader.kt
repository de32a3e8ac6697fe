/*
 * Adapts the active meeting's invite call into a suspend function value, so each invocation asks
 * that same meeting for an invitation.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.MeetingInvitation
import cc.draravan.nativeapp.domain.NativeMeeting

internal class MeetingInvitationLoader(
    private val activeMeeting: NativeMeeting,
) : suspend () -> MeetingInvitation {
    override suspend fun invoke(): MeetingInvitation = activeMeeting.invite()
}
