// Stand-in for the LiveKit Android SDK's Room: there is no media server. Rooms connected in this
// process with the same room name meet in a registry held here: each sees the others as remote
// participants (joins, leaves, microphone state) and receives the data they publish. No media flows.
//
// The token given to connect only names the room and the participant. It is a form-encoded string
// (each value URL-encoded as UTF-8):
//     room=<room name>&identity=<participant identity>&name=<display name>&metadata=<JSON>&canPublish=true
// room and identity are required; name and metadata are optional; canPublish=true grants publishing
// (the microphone), anything else or nothing denies it. The url is not used.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.SurfaceViewRenderer

// Connected rooms by room name; every change to rooms and their remote participants holds this lock.
private val rooms = HashMap<String, MutableList<Room>>()

class Room internal constructor(private val context: Context, val options: RoomOptions) {
    enum class State { DISCONNECTED, CONNECTED }

    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(rooms) { remotes.toMap() }
    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events = EventListenable(eventFlow)
    var audioSwitchHandler: AudioSwitchHandler? = null
        private set
    private var roomName: String? = null

    suspend fun connect(url: String, token: String) {
        val grant = token.split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val name = grant["room"]?.takeIf(String::isNotBlank) ?: throw IllegalArgumentException("token names no room")
        val identity = grant["identity"]?.takeIf(String::isNotBlank) ?: throw IllegalArgumentException("token names no identity")
        synchronized(rooms) {
            check(state == State.DISCONNECTED) { "room is already connected" }
            localParticipant.identity = Participant.Identity(identity)
            localParticipant.name = grant["name"]
            localParticipant.metadata = grant["metadata"]
            localParticipant.permissions = ParticipantPermission(canPublish = grant["canPublish"] == "true")
            val members = rooms.getOrPut(name) { mutableListOf() }
            for (other in members) {
                remotes[other.localParticipant.identity!!] = RemoteParticipant(other.localParticipant)
                val joined = RemoteParticipant(localParticipant)
                other.remotes[joined.identity!!] = joined
                other.eventFlow.tryEmit(RoomEvent.ParticipantConnected(joined))
            }
            members += this
            roomName = name
            state = State.CONNECTED
        }
        audioSwitchHandler = AudioSwitchHandler(context).also { it.start() }
    }

    fun disconnect() {
        synchronized(rooms) {
            val name = roomName ?: return
            val members = rooms.getValue(name)
            members -= this
            if (members.isEmpty()) rooms -= name
            for (other in members) {
                other.remotes.remove(localParticipant.identity)?.let { other.eventFlow.tryEmit(RoomEvent.ParticipantDisconnected(it)) }
            }
            remotes.clear()
            roomName = null
            state = State.DISCONNECTED
            localParticipant.isMicrophoneEnabled = false
        }
        audioSwitchHandler?.stop()
        audioSwitchHandler = null
    }

    fun release() = disconnect()

    // No video flows, so a renderer needs no set-up.
    fun initVideoRenderer(renderer: SurfaceViewRenderer) = Unit

    private fun others(): List<Room> = rooms[roomName].orEmpty().filter { it !== this }

    internal fun microphoneChanged() = synchronized(rooms) {
        val enabled = localParticipant.isMicrophoneEnabled
        for (other in others()) {
            val copy = other.remotes[localParticipant.identity] ?: continue
            if (copy.isMicrophoneEnabled == enabled) continue
            copy.isMicrophoneEnabled = enabled
            other.eventFlow.tryEmit(if (enabled) RoomEvent.TrackUnmuted(copy) else RoomEvent.TrackMuted(copy))
        }
    }

    internal fun publish(data: ByteArray, topic: String?, identities: List<Participant.Identity>?): Result<Unit> = synchronized(rooms) {
        if (state != State.CONNECTED) return Result.failure(IllegalStateException("room is not connected"))
        for (other in others()) {
            if (identities != null && other.localParticipant.identity !in identities) continue
            other.eventFlow.tryEmit(RoomEvent.DataReceived(data.copyOf(), other.remotes[localParticipant.identity], topic))
        }
        Result.success(Unit)
    }
}
