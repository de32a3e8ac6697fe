// Stand-in for the LiveKit Android SDK's participants. A remote participant is this room's copy of
// another stand-in room's local participant (see room/Room.kt); no media flows, so nobody speaks.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class ParticipantPermission(val canPublish: Boolean)

open class Participant internal constructor() {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
    var permissions: ParticipantPermission? = null
        internal set
    var isMicrophoneEnabled: Boolean = false
        internal set
    val isSpeaking: Boolean get() = false
    val videoTrackPublications: List<Pair<TrackPublication, Track?>> get() = emptyList()

    // The app reads the microphone state both as a property and as a call.
    @JvmName("microphoneEnabled")
    fun isMicrophoneEnabled(): Boolean = isMicrophoneEnabled
}

class RemoteParticipant internal constructor(source: Participant) : Participant() {
    init {
        identity = source.identity
        name = source.name
        metadata = source.metadata
        permissions = source.permissions
        isMicrophoneEnabled = source.isMicrophoneEnabled
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        check(!enabled || permissions?.canPublish == true) { "no permission to publish" }
        isMicrophoneEnabled = enabled
        room.microphoneChanged()
    }

    // Delivered in process, so always reliably, to every other participant of the room or only to
    // those named in identities.
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability,
        topic: String?,
        identities: List<Identity>? = null,
    ): Result<Unit> = room.publish(data, topic, identities)
}
