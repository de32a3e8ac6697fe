/*
 * Handles each LiveKit room event for one meeting. Events from a room the meeting no longer holds
 * are dropped. A reconnect marks participation as interrupted and publishes its state. After any
 * event, media is refreshed and the microphone is forced off when publishing is not allowed.
 */
package cc.draravan.nativeapp.domain

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MeetingRoomEventCollector(
    private val meeting: NativeMeeting,
    private val room: Room,
    private val scope: CoroutineScope,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        if (meeting.room != room) return
        if (event is RoomEvent.Reconnecting) {
            meeting.interactionGeneration += 1
            meeting.participation?.interrupted()
            meeting.state.value =
                meeting.state.value.copy(participation = meeting.participation?.state ?: MeetingParticipationState())
        }
        if (event is RoomEvent.DataReceived) {
            meeting.receiveData(event, room)
        }
        // Checked again after data handling, so a room that was swapped in the meantime stops the
        // rest of this event.
        if (meeting.room != room) return
        if (event is RoomEvent.Reconnected && meeting.state.value.professional) {
            // Each call is wrapped on its own, so a failed sync request still lets participation
            // refresh.
            runCatching { meeting.publishControl(room, "participant_control_sync_request") }
            runCatching { meeting.refreshParticipation() }
        }
        meeting.refreshMedia(room)
        // Turn the microphone off when publishing is not permitted.
        val permission = room.localParticipant.permissions
        // Null permissions count as no right to publish.
        val canPublishMicrophone = permission != null && permission.canPublish
        if (!canPublishMicrophone && room.localParticipant.isMicrophoneEnabled) {
            runCatching {
                room.localParticipant.setMicrophoneEnabled(false)
            }
        }
    }
}
