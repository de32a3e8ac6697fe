/*
 * Holds one immutable snapshot of a meeting's room, connection, media, floor, chat and
 * participation flags, with defaults that describe an empty room that is not connected.
 */
package cc.draravan.nativeapp.domain

/**
 * As a data class, its equality compares every field and changes go through copy(); a default
 * instance starts muted, with chat allowed, a participant limit of 6, no screen share and no
 * unread chat.
 */
data class MeetingState(
    val roomId: String = "",
    val connected: Boolean = false,
    val title: String = "",
    val participants: List<ParticipantTile> = emptyList(),
    val muted: Boolean = true,
    val ended: Boolean = false,
    val isHost: Boolean = false,
    val canPublish: Boolean = false,
    val reconnecting: Boolean = false,
    val activeScreenShare: ScreenShareTile? = null,
    val professional: Boolean = false,
    val handRaised: Boolean = false,
    val floorBusy: Boolean = false,
    val floorNotice: String = "",
    val participantLimit: Int = 6,
    val audioRoute: String = "",
    val audioRoutes: List<String> = emptyList(),
    val chatAllowed: Boolean = true,
    val chatMessages: List<MeetingChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val announcement: String = "",
    val ending: Boolean = false,
    val endUncertain: Boolean = false,
    val participation: MeetingParticipationState = MeetingParticipationState()
)
