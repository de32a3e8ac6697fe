// Stand-in for the LiveKit Android SDK's room events: what an in-process stand-in room emits
// (see room/Room.kt). Reconnecting and Reconnected exist for the app's checks; no network, so they
// are never emitted.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackMuted(val participant: Participant) : RoomEvent()
    class TrackUnmuted(val participant: Participant) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
}

class EventListenable<T> internal constructor(val events: SharedFlow<T>)

// Suspends for as long as the caller collects; the room's events never complete.
suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}
