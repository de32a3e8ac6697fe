/*
 * Connects to an end-to-end encrypted LiveKit room using server-issued credentials and an access
 * JSON object. It then mirrors participants, screen share, chat, floor requests, polls and audio
 * routes into one MeetingState flow. connect must run first: it reserves an admission, creates and
 * connects the room, and starts a MeetingRoomEventLoop that calls back into refreshMedia and
 * receiveData. Most suspend methods capture the current room and, after each await, compare it by
 * identity with the room field, so results for a room that was replaced or closed are dropped.
 * close and markEnded tear everything down.
 */
package cc.draravan.nativeapp.domain

import android.content.Context
import android.os.SystemClock
import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

// Owns the E2EE LiveKit room, audio route, meeting interactions and lifecycle.
internal class NativeMeeting(private val context: Context, private val api: DraravanApi, private val token: String) {
    /**
     * Null before connect and after close. Other methods capture this value and later compare it
     * with === to detect a replaced or closed room.
     */
    internal var room: Room? = null
    var credentials: MeetingCredentials? = null
        private set
    var access: JSONObject = JSONObject()
        private set
    /**
     * Job running the room event loop; it is cancelled when a new room is installed and on close.
     */
    private var mediaEvents: Job? = null
    /**
     * Reservation taken at connect. releaseAdmission clears it and releases it at most once per
     * reservation.
     */
    private var admission: MeetingAdmission? = null
    internal var participation: MeetingParticipation? = null
    /**
     * elapsedRealtime of the last participation sync request, used to throttle
     * refreshParticipation to one request per second.
     */
    private var lastParticipationSync = 0L
    /**
     * Timer started by vote. It is cancelled when a participation reply clears the pending vote,
     * when a new vote starts, or on close.
     */
    private var pollAcknowledgement: Job? = null
    private var invitation: MeetingInvitation? = null
    /**
     * Incremented by close; sendChat compares it before and after publishing to detect a teardown
     * in between.
     */
    internal var interactionGeneration = 0L
    /**
     * While true, appendChat keeps the unread count at zero.
     */
    private var chatVisible = false
    val state = MutableStateFlow(MeetingState())

    suspend fun connect(credentials: MeetingCredentials, access: JSONObject) {
        // Only one room at a time, so callers must close the current meeting first.
        check(room == null) { "请先离开当前会议" }
        // The reservation is stored before any other step so that every failure path below can
        // release it.
        val reservation = MeetingAdmission(api, credentials.roomId, access.str("participantSessionProof"))
        admission = reservation
        this.credentials = credentials
        this.access = access
        participation = MeetingParticipation(credentials.roomId, access.str("owner"))
        // Connection is refused unless access demands end-to-end encryption; the reservation is
        // released before throwing.
        if (!access.optBoolean("endToEndEncryptionRequired")) {
            releaseAdmission()
            error("会议未启用加密，已停止连接")
        }
        // Initializing LiveKit and creating the room with the shared key from the credentials; any
        // failure here releases the reservation.
        val nextRoom = try {
            LiveKit.init(context.applicationContext)
            val keyProvider = BaseKeyProvider()
            keyProvider.setSharedKey(credentials.key)
            LiveKit.create(
                appContext = context,
                options = RoomOptions(
                    e2eeOptions = E2EEOptions(
                        keyProvider = keyProvider,
                    ),
                ),
            )
        } catch (error: Exception) {
            releaseAdmission()
            throw error
        }
        // Establishes signaling and peer connections.
        try {
            nextRoom.connect(
                url = access.str("url"),
                token = access.str("token"),
            )
        } catch (error: Exception) {
            // A failed connect leaves a half-built room that is disconnected and released. The
            // admission is released only if it is still this call's reservation, because a
            // concurrent connect may have replaced it.
            nextRoom.disconnect()
            nextRoom.release()
            if (admission === reservation) releaseAdmission()
            throw error
        }
        try {
            // If the caller was cancelled while connecting, this throws, and the catch below
            // discards nextRoom instead of installing it.
            coroutineContext.ensureActive()
            // connect suspends, so another room may have been installed meanwhile; that room is
            // shut down and replaced.
            room?.disconnect()
            room?.release()
            room = nextRoom
            mediaEvents?.cancel()
            // Reassigned because a concurrent connect may have overwritten these fields during the
            // suspension.
            this.credentials = credentials
            this.access = access
            // State is rebuilt from scratch for the new room; participantLimit defaults to 6 and
            // chatAllowed defaults to true when access omits them.
            state.value = MeetingState(
                roomId = credentials.roomId,
                connected = true,
                title = access.str("title"),
                isHost = access.str("role") == "host",
                canPublish = access.optBoolean("canPublish"),
                professional = access.str("meetingScope") == "professional",
                participantLimit = access.optInt("participantLimit", 6),
                chatAllowed = access.optBoolean("chatAllowed", true),
            )
            // Device changes update the route only while nextRoom is still the current room.
            nextRoom.audioSwitchHandler?.audioDeviceChangeListener = { _, _ ->
                if (room === nextRoom) refreshAudioRoute(nextRoom)
            }
            refreshMedia(nextRoom)
            // The loop runs on the main dispatcher and receives this meeting, so room events reach
            // refreshMedia and receiveData.
            mediaEvents = CoroutineScope(Dispatchers.Main.immediate).launch { MeetingRoomEventLoop(nextRoom, this@NativeMeeting)(this) }
            // Only non-host attendees of professional meetings ask the host for a control snapshot
            // and a participation sync. Both are best effort, so connect still succeeds if they
            // fail.
            if (!state.value.professional || state.value.isHost) return
            runCatching { publishControl(nextRoom, "participant_control_sync_request") }
            runCatching { refreshParticipation() }
        } catch (error: Exception) {
            nextRoom.disconnect()
            nextRoom.release()
            if (admission === reservation) releaseAdmission()
            throw error
        }
    }

    /**
     * Derives connection, permission, microphone, participant and screen-share state from the room
     * on every call; calls for a room that is no longer current are ignored.
     */
    internal fun refreshMedia(room: Room) {
        if (this.room !== room) return
        val participants = buildList {
            add(room.localParticipant)
            addAll(room.remoteParticipants.values)
        }
        // The first remote participant with a subscribed, unmuted screen-share RemoteVideoTrack
        // wins. A blank name falls back to a host label.
        val share = room.remoteParticipants.values
            .asSequence()
            .mapNotNull { participant ->
                val publication = participant.videoTrackPublications
                    .firstOrNull { (publication, track) ->
                        publication.source == Track.Source.SCREEN_SHARE &&
                            !publication.muted &&
                            publication.subscribed &&
                            track is RemoteVideoTrack
                    }
                val track = publication?.second as? RemoteVideoTrack ?: return@mapNotNull null
                ScreenShareTile(track, participant.name?.trim().orEmpty().ifBlank { "电脑端主持人" })
            }
            .firstOrNull()
        // handRaised survives only while the local participant cannot publish. For example,
        // handRaised true and canPublish turning true gives false, because the request was
        // granted.
        state.value = state.value.copy(
            connected = room.state == Room.State.CONNECTED,
            reconnecting = room.state != Room.State.CONNECTED,
            canPublish = room.localParticipant.permissions?.canPublish == true,
            muted = room.localParticipant.isMicrophoneEnabled().not(),
            handRaised = state.value.handRaised && room.localParticipant.permissions?.canPublish != true,
            activeScreenShare = share,
            participants = participants.map { participant ->
                val avatarPath = runCatching {
                    // Metadata is parsed as JSON; missing or malformed metadata yields an empty
                    // avatar path and therefore no preview URL.
                    JSONObject(participant.metadata ?: "{}").str("avatarUrl")
                }.getOrDefault("")
                // Only server-hosted avatar paths are turned into URLs.
                val previewUrl = if (avatarPath.startsWith("/api/meetings/avatars/") && !avatarPath.contains("..")) {
                    "https://app.example".trimEnd('/') + avatarPath
                } else {
                    ""
                }
                // Identity defaults to an empty string, and the name falls back to a generic
                // participant label.
                ParticipantTile(
                    id = participant.identity?.value.orEmpty(),
                    name = participant.name ?: "参与者",
                    speaking = participant.isSpeaking,
                    avatar = previewUrl,
                    role = when {
                        // The owner identity from access is host; otherwise publish permission
                        // makes a speaker and everyone else is audience.
                        participant.identity?.value == access.str("owner") -> "host"
                        participant.permissions?.canPublish == true -> "speaker"
                        else -> "audience"
                    },
                    isLocal = participant === room.localParticipant,
                    microphoneEnabled = participant.isMicrophoneEnabled(),
                )
            },
        )
        refreshAudioRoute(room)
    }

    /**
     * Refreshes media locally, then asks the server for the lifecycle. A blank lifecycleProof is
     * sent as null.
     */
    suspend fun refresh() {
        val room = room ?: return
        refreshMedia(room)
        val meeting = credentials?.roomId ?: return
        try {
            api.request(
                "/api/meetings/lifecycle?roomId=$meeting",
                token,
                meetingProof = access.str("lifecycleProof").ifBlank { null },
            ).let { lifecycle ->
                if (this.room !== room) return
                // Skipped when the room changed during the request. Status ended tears the meeting
                // down locally.
                if (lifecycle.str("status") == "ended") markEnded()
            }
        } catch (error: ApiFailure) {
            // The ApiFailure code meeting_ended counts as ended; every other failure is rethrown
            // to the caller.
            if (this.room !== room) return
            if (error.code == "meeting_ended") markEnded() else throw error
        }
    }

    suspend fun microphone(enabled: Boolean) {
        val room = room ?: error("会议尚未连接")
        // Enabling needs publish permission; disabling is always allowed.
        if (enabled && room.localParticipant.permissions?.canPublish != true) error("主持人尚未开放发言权限")
        room.localParticipant.setMicrophoneEnabled(enabled = enabled)
        if (this.room === room) refreshMedia(room)
    }

    /**
     * Sends a reliable JSON control packet with kind, version 1, roomId and an optional active
     * flag; getOrThrow turns a failed publish result into an exception.
     */
    internal suspend fun publishControl(room: Room, kind: String, active: Boolean? = null) {
        room.localParticipant.publishData(
            data = obj("kind" to kind, "version" to 1, "roomId" to credentials?.roomId, "active" to active)
                .toString()
                .toByteArray(),
            reliability = DataPublishReliability.RELIABLE,
            topic = MeetingProtocol.CONTROL_TOPIC,
        ).getOrThrow()
    }

    internal suspend fun receiveData(event: RoomEvent.DataReceived, room: Room) {
        // Packets over 16,384 bytes or that are not JSON are dropped before any topic is examined.
        if (event.data.size > 16_384) return
        val message = runCatching { JSONObject(String(event.data)) }.getOrNull() ?: return
        val identity = event.participant?.identity?.value
        // Participation packets go to MeetingParticipation as raw bytes with the sender identity;
        // state is copied only when receive accepts the packet.
        if (event.topic == MeetingParticipation.TOPIC) {
            val value = participation ?: return
            if (!value.receive(event.data, identity)) return
            state.value = state.value.copy(participation = value.state)
            // Once no vote is pending, the acknowledgement timer started by vote is no longer
            // needed.
            if (value.state.pending == null) pollAcknowledgement?.cancel()
            // A best-effort resync when the participation model reports that it is out of step.
            if (value.state.needsResync) runCatching { refreshParticipation() }
            return
        }
        if (event.topic == MeetingProtocol.LIFECYCLE_TOPIC) {
            // The sender flag tells MeetingProtocol whether the packet came from a participant or
            // from the server.
            if (MeetingProtocol.isServerEnded(
                    message,
                    credentials?.roomId.orEmpty(),
                    event.participant != null,
                )
            ) {
                markEnded()
                return
            }
        }
        // Chat is validated by MeetingProtocol.chat against the room, the sender, the owner and
        // the chat policy; a null result means the packet is rejected.
        if (event.topic == MeetingProtocol.CHAT_TOPIC) {
            val received = MeetingProtocol.chat(
                packet = message,
                roomId = credentials?.roomId.orEmpty(),
                senderIdentity = identity,
                senderName = event.participant?.name.orEmpty(),
                ownerIdentity = access.str("owner"),
                chatAllowed = state.value.chatAllowed,
            ) ?: return
            appendChat(received)
            return
        }
        // Control packets count only when they come from the owner identity and carry this room's
        // id; anything else is ignored silently.
        if (event.topic != MeetingProtocol.CONTROL_TOPIC || identity != access.str("owner") || message.str("roomId") != credentials?.roomId) return
        val self = room.localParticipant.identity?.value.orEmpty()
        // A packet without a kind, or with an unknown kind, changes nothing.
        when (message.str("kind") ?: return) {
            "host_state_snapshot" -> {
                // A snapshot replaces the announcement. Its policy object may override
                // chatAllowed; otherwise the current value is kept.
                state.value = state.value.copy(
                    announcement = MeetingProtocol.cleanText(message.str("announcement")),
                    chatAllowed = message.map("policy").optBoolean("chatAllowed", state.value.chatAllowed),
                )
                // The local identity in raisedHands means the hand is raised. Example: previously
                // raised, now absent, and still unable to publish, so the declined notice is
                // shown.
                message.optJSONArray("raisedHands")?.let { values ->
                    val raised = (0 until values.length()).any { values.optString(it) == self }
                    state.value = state.value.copy(
                        handRaised = raised,
                        floorNotice = if (state.value.handRaised && !raised && !state.value.canPublish) "主持人暂未同意本次申请" else state.value.floorNotice,
                    )
                }
            }
            // A failed lifecycle check leaves the meeting to the next refresh.
            "host_meeting_ended" -> runCatching { refresh() }
            "host_room_policy" -> state.value = state.value.copy(
                chatAllowed = message.optBoolean("chatAllowed", state.value.chatAllowed),
            )
            "host_announcement" -> state.value = state.value.copy(
                announcement = MeetingProtocol.cleanText(message.str("text")),
            )
            "host_speaker_permission" -> {
                // Permission changes are targeted, so packets for other identities are ignored.
                if (message.str("targetIdentity") != self) return
                state.value = state.value.copy(
                    floorNotice = if (message.optBoolean("speakerAllowed")) "主持人已批准，请点击开启麦克风" else "已被主持人下麦，继续收听",
                )
                // Revocation also turns off the microphone; a failure to do so is ignored.
                if (!message.optBoolean("speakerAllowed")) {
                    runCatching { room.localParticipant.setMicrophoneEnabled(false) }
                }
            }
        }
    }

    /**
     * Participation packets are sent only to the host identity. The room must still be current and
     * connected, and the encoded packet must fit MeetingParticipation.MAX_BYTES, otherwise check
     * throws.
     */
    private suspend fun publishParticipation(room: Room, packet: JSONObject) {
        val host = access.str("owner").takeIf(String::isNotBlank)
            ?: error("会议正在重连")
        if (this.room !== room || !state.value.connected) error("会议正在重连")
        val data = packet.toString().toByteArray()
        check(data.size <= MeetingParticipation.MAX_BYTES)
        room.localParticipant.publishData(
            data = data,
            reliability = DataPublishReliability.RELIABLE,
            topic = MeetingParticipation.TOPIC,
            identities = listOf(Participant.Identity(host)),
        ).getOrThrow()
    }

    suspend fun refreshParticipation() {
        val room = room ?: return
        val value = participation ?: return
        val now = SystemClock.elapsedRealtime()
        // Throttled to one request per second. Example: the last sync at 10,000 ms and now 10,600
        // ms returns; now 11,000 ms sends.
        if (!state.value.connected || !state.value.professional || state.value.isHost ||
            now - lastParticipationSync < 1_000
        ) return
        lastParticipationSync = now
        publishParticipation(room, value.syncRequest())
    }

    suspend fun vote(optionId: String) {
        val room = room ?: return
        val value = participation ?: return
        if (!state.value.connected || !state.value.professional || state.value.isHost) return
        // A null request from the participation model means there is nothing to send.
        val packet = value.voteRequest(optionId) ?: return
        // State is published before sending so the UI already shows the pending vote.
        state.value = state.value.copy(participation = value.state)
        pollAcknowledgement?.cancel()
        try {
            publishParticipation(room, packet)
            // Acknowledgement timer: after 6 s it resyncs, and after a further 6 s it fails the
            // vote, but only if the same room and participation are still in place and the timer
            // was not cancelled by a reply.
            pollAcknowledgement = CoroutineScope(Dispatchers.Main.immediate).launch {
                delay(6_000)
                if (this@NativeMeeting.room !== room || participation !== value) return@launch
                runCatching { refreshParticipation() }
                delay(6_000)
                if (this@NativeMeeting.room === room && participation === value) {
                    value.fail(packet.str("eventId"), "尚未收到主持人确认，请同步后重试")
                    state.value = state.value.copy(participation = value.state)
                }
            }
        } catch (error: Exception) {
            // A failed send marks that event as failed in the model and rethrows.
            if (this.room === room && participation === value) {
                value.fail(packet.str("eventId"), "投票发送失败，请重试")
                state.value = state.value.copy(participation = value.state)
            }
            throw error
        }
    }

    private fun appendChat(message: MeetingChatMessage) {
        val current = state.value
        // MeetingProtocol.append returning the same list instance means nothing was added, for
        // example a duplicate. Unread count then stays the same, local messages never count, and a
        // visible chat forces it to 0.
        val messages = MeetingProtocol.append(current.chatMessages, message)
        state.value = current.copy(
            chatMessages = messages,
            unreadChatCount = if (chatVisible) 0 else current.unreadChatCount + if (message.isLocal || messages === current.chatMessages) 0 else 1,
        )
    }

    fun setChatVisible(visible: Boolean) {
        chatVisible = visible
        if (visible) state.value = state.value.copy(unreadChatCount = 0)
    }

    suspend fun sendChat(value: String): Boolean {
        val room = room ?: error("会议聊天尚未连接")
        // Captured before the suspending publish so that a close during publishing can be detected
        // afterwards.
        val generation = interactionGeneration
        check(state.value.connected) { "会议聊天尚未连接" }
        // A host may send even when chat is disabled for others.
        check(state.value.chatAllowed || state.value.isHost) { "主持人已关闭会内聊天" }
        val text = MeetingProtocol.cleanText(value)
        require(text.isNotBlank()) { "请输入消息" }
        // The id from uuid and the timestamp from now are reused for the local echo below.
        val packet = obj(
            "kind" to "meeting_chat_message",
            "version" to 1,
            "id" to uuid(),
            "roomId" to credentials?.roomId,
            "text" to text,
            "sentAt" to now(),
        )
        room.localParticipant.publishData(
            data = packet.toString().toByteArray(),
            reliability = DataPublishReliability.RELIABLE,
            topic = MeetingProtocol.CHAT_TOPIC,
        ).getOrThrow()
        // If the room changed or close ran while publishing, the local echo is skipped and false
        // is returned.
        if (this.room !== room || generation != interactionGeneration) return false
        appendChat(
            MeetingChatMessage(
                id = packet.str("id"),
                senderIdentity = room.localParticipant.identity?.value.orEmpty(),
                senderName = room.localParticipant.name.orEmpty().ifBlank { "我" },
                text = text,
                sentAt = packet.str("sentAt"),
                isLocal = true,
            )
        )
        return true
    }

    suspend fun toggleRaisedHand() {
        val room = room ?: error("会议尚未连接")
        if (!state.value.connected || !state.value.professional || state.value.isHost) error("当前不能申请上麦")
        // floorBusy prevents overlapping toggles, and a participant who can already publish has
        // nothing to request.
        if (state.value.floorBusy || state.value.canPublish) return
        val next = !state.value.handRaised
        // floorBusy is cleared on both success and failure, but only while the same room is still
        // current.
        state.value = state.value.copy(floorBusy = true)
        try {
            publishControl(room, "attendee_raise_hand", active = next)
            if (this.room === room) {
                state.value = state.value.copy(
                    handRaised = next,
                    floorNotice = if (next) "申请已发送，等待主持人批准" else "已取消申请",
                )
            }
        } catch (error: Throwable) {
            if (this.room === room) state.value = state.value.copy(floorBusy = false)
            throw error
        }
        if (this.room === room) state.value = state.value.copy(floorBusy = false)
    }

    suspend fun leaveFloor() {
        val room = room ?: error("会议尚未连接")
        check(state.value.professional && !state.value.isHost) { "主持人不能下麦" }
        if (state.value.floorBusy) return
        state.value = state.value.copy(floorBusy = true)
        try {
            // The microphone is muted locally before the server is told to remove speaking rights;
            // guestSessionToken is sent along with the room id.
            room.localParticipant.setMicrophoneEnabled(false)
            api.request(
                "/api/meetings/floor/leave",
                token,
                "POST",
                obj("roomId" to credentials?.roomId, "guestSessionToken" to access.str("guestSessionToken")),
            )
        } catch (error: Throwable) {
            if (this.room === room) state.value = state.value.copy(floorBusy = false)
            throw error
        }
        if (this.room !== room) return
        state.value = state.value.copy(
            muted = true,
            canPublish = false,
            handRaised = false,
            floorNotice = "已下麦，继续收听；再次发言需申请",
        )
        // The host is told best effort that the hand is down; failure is ignored because the
        // server already processed the leave.
        runCatching { publishControl(room, "attendee_raise_hand", active = false) }
        if (this.room === room) state.value = state.value.copy(floorBusy = false)
    }

    suspend fun invite(): MeetingInvitation {
        check(access.str("role") == "host") { "只有主持人可以生成邀请" }
        check(state.value.connected && !state.value.ending) { "会议尚未连接" }
        // A cached invitation is returned while it is still reusable.
        invitation?.takeIf { it.reusable() }?.let { return it }
        val joinedRoom = room
        val current = credentials ?: error("会议未连接")
        // maxUses is participantLimit minus one, floored at 1. For example, a limit of 6 gives 5
        // and a limit of 1 gives 1; expectedRevision comes from privateControls.
        val response = api.request("/api/meetings/invites", token, "POST", obj(
            "roomId" to current.roomId,
            "expectedRevision" to access.map("privateControls").optInt("revision"),
            "expiresInSeconds" to 86_400,
            "maxUses" to maxOf(1, access.optInt("participantLimit", 6) - 1),
        ))
        // The response must refer to the same room, and the room must not have changed during the
        // request.
        check(response.str("roomId") == current.roomId)
        if (room !== joinedRoom) error("会议已变化")
        // Updated controls are written back into access so the next invite sends the current
        // revision.
        response.optJSONObject("controls")?.let { access.put("privateControls", it) }
        // A short code is preferred over the full token, and one of the two must be present.
        val tokenText = response.str("shortCode").ifBlank { response.str("token") }.also { require(it.isNotBlank()) }
        val url = "https://app.example/m/j#meeting=${current.meetingId}&inviteToken=$tokenText"
        MeetingCredentials.invitation(url)
        // Fields missing from the response fall back to the same maxUses rule used in the request.
        val created = MeetingInvitation(
            url = url,
            expiresAt = response.map("invite").str("expiresAt"),
            maxUses = response.map("invite").optInt("maxUses", maxOf(1, access.optInt("participantLimit", 6) - 1)),
            passcodeRequired = response.optBoolean("passcodeRequired"),
        )
        // An invitation that is not reusable straight away is rejected instead of being cached.
        if (!created.reusable()) error("会议邀请已过期，请重新生成")
        invitation = created
        return created
    }

    fun speaker(enabled: Boolean) {
        val handler = room?.audioSwitchHandler ?: error("音频路由未就绪")
        // The first speakerphone or earpiece is selected; if none is available the call throws.
        handler.availableAudioDevices.firstOrNull {
            if (enabled) it is AudioDevice.Speakerphone else it is AudioDevice.Earpiece
        }?.let { handler.selectDevice(it) } ?: error("本设备没有可用的${if (enabled) "扬声器" else "听筒"}")
        if (this.room != null) {
            refreshAudioRoute(room ?: return)
        }
    }

    /**
     * Every device that is not a speaker, earpiece or Bluetooth headset gets the wired label.
     * Labels are also the keys for selectAudioRoute, so devices sharing a label collapse into one
     * entry and the first match is chosen.
     */
    private fun routeLabel(device: AudioDevice) = when (device) {
        is AudioDevice.Speakerphone -> "扬声器"
        is AudioDevice.Earpiece -> "听筒"
        is AudioDevice.BluetoothHeadset -> "蓝牙耳机"
        else -> "有线耳机"
    }

    private fun refreshAudioRoute(room: Room) {
        if (this.room !== room) return
        val handler = room.audioSwitchHandler ?: return
        state.value = state.value.copy(
            audioRoute = handler.selectedAudioDevice?.let(::routeLabel).orEmpty(),
            audioRoutes = handler.availableAudioDevices.map(::routeLabel).distinct(),
        )
    }

    fun selectAudioRoute(label: String) {
        val room = room ?: error("音频路由未就绪")
        val handler = room.audioSwitchHandler ?: error("音频路由未就绪")
        handler.availableAudioDevices.firstOrNull { routeLabel(it) == label }
            ?.let(handler::selectDevice) ?: error("音频设备已断开")
        refreshAudioRoute(room)
    }

    fun attachScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) {
        val room = room ?: return
        room.initVideoRenderer(renderer)
        track.addRenderer(renderer)
    }

    /**
     * Prefers any device other than speaker or earpiece, such as a headset, then the earpiece;
     * with neither available the route is left unchanged.
     */
    fun preferPrivateAudioRoute() {
        val handler = room?.audioSwitchHandler ?: return
        val devices = handler.availableAudioDevices
        val target = devices.firstOrNull {
            it !is AudioDevice.Speakerphone && it !is AudioDevice.Earpiece
        } ?: devices.firstOrNull { it is AudioDevice.Earpiece }
        target?.let(handler::selectDevice)
    }

    suspend fun end() {
        check(access.str("role") == "host") { "仅主持人可以结束会议" }
        // The ending flag prevents a second end request while one is in flight.
        if (state.value.ending) return
        val joinedRoom = room ?: error("会议未连接")
        state.value = state.value.copy(ending = true, endUncertain = false)
        try {
            try {
                api.request("/api/meetings/end", token, "POST", obj("roomId" to credentials?.roomId))
            } catch (error: ApiFailure) {
                // Only the meeting_cleanup_failed and meeting_ended codes trigger a lifecycle
                // check, and the error is swallowed only if that check shows the meeting ended.
                if (error.code !in setOf("meeting_cleanup_failed", "meeting_ended")) throw error
                refresh()
                if (!state.value.ended) throw error
            }
            // Ends locally if the same room is still current, or if refresh already marked it
            // ended.
            if (room === joinedRoom || state.value.ended) markEnded()
        } catch (error: Exception) {
            // A failure while still in the same room leaves endUncertain set so the UI can tell
            // that the outcome is unknown.
            if (room === joinedRoom) {
                state.value = state.value.copy(endUncertain = true)
            }
            throw error
        } finally {
            // ending is cleared on every path, including failures.
            state.value = state.value.copy(ending = false)
        }
    }

    private fun markEnded() {
        // close runs first, so the ended flag is set on top of the already-cleared state.
        close()
        state.value = state.value.copy(ended = true)
    }

    private fun releaseAdmission() {
        val value = admission ?: return
        // The field is cleared before releasing so that repeated calls release only once; the
        // release runs in a new coroutine on the IO dispatcher.
        admission = null
        CoroutineScope(Dispatchers.IO).launch { value.release() }
    }

    fun close() {
        // Bumping the generation makes any in-flight sendChat drop its local echo.
        interactionGeneration += 1
        pollAcknowledgement?.cancel()
        pollAcknowledgement = null
        participation = null
        invitation = null
        chatVisible = false
        mediaEvents?.cancel()
        mediaEvents = null
        room?.disconnect()
        room?.release()
        room = null
        releaseAdmission()
        // Only room-bound fields are reset; fields such as title, roomId and ended keep their
        // values, and credentials and access are not cleared.
        state.value = state.value.copy(
            connected = false,
            participants = emptyList(),
            reconnecting = false,
            activeScreenShare = null,
            audioRoute = "",
            audioRoutes = emptyList(),
            chatMessages = emptyList(),
            unreadChatCount = 0,
            participation = MeetingParticipationState(),
        )
    }

    companion object {
        /**
         * Needs no meeting instance, so it can run after close; each step's failure is ignored
         * independently, so the renderer is released even if removal fails.
         */
        fun detachScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) {
            runCatching { track.removeRenderer(renderer) }
            runCatching { renderer.release() }
        }
    }
}
