/*
 * Holds the app's whole screen state as one immutable value covering account, social graph, chat,
 * feed, wallet, AI assistant, meetings, calls and notification settings. Every property has a
 * default, so a bare AppState() is a complete starting state, and changes are made by building a
 * new instance with the generated copy(). Most server payloads are kept as raw org.json JSONObject
 * values rather than typed models, while chat messages, meetings, invitations, email auth and call
 * history use domain types. Nullable fields stand for "not loaded or not open", and non-null
 * collections start empty.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.CallHistoryEntry
import cc.draravan.nativeapp.domain.EmailAuthState
import cc.draravan.nativeapp.domain.MeetingInvitation
import cc.draravan.nativeapp.domain.MeetingState
import cc.draravan.nativeapp.domain.NativeMessage
import org.json.JSONObject

/**
 * Default expressions run on each construction, so every AppState() gets its own fresh empty
 * JSONObject instances, but copy() passes along the same JSONObject references for any field it
 * does not replace. The generated equals compares lists, sets and maps by content, while
 * JSONObject fields compare by identity, because JSONObject does not override equals. The Long
 * counters sessionGeneration and meetingNavigationRequest start at 0. pushStatus is the only text
 * field that starts non-empty.
 */
data class AppState(
    val loading: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val connectionNotice: String = "",
    val account: JSONObject? = null,
    val sessionGeneration: Long = 0,
    val membership: JSONObject = JSONObject(),
    val community: JSONObject = JSONObject(),
    val productFeatures: JSONObject = JSONObject(),
    val friends: List<JSONObject> = emptyList(),
    val requests: List<JSONObject> = emptyList(),
    val sentRequests: List<JSONObject> = emptyList(),
    val emailAuth: EmailAuthState = EmailAuthState(),
    val groups: List<JSONObject> = emptyList(),
    val messages: List<NativeMessage> = emptyList(),
    val conversations: List<JSONObject> = emptyList(),
    val unreadCounts: Map<String, Int> = emptyMap(),
    val hiddenRecentPeers: Set<String> = emptySet(),
    val posts: List<JSONObject> = emptyList(),
    val xPosts: List<JSONObject> = emptyList(),
    val feedMode: String = "latest",
    val feedLoading: Boolean = false,
    val ledger: JSONObject = JSONObject(),
    val deposits: JSONObject = JSONObject(),
    val selectedOrder: JSONObject? = null,
    val registration: JSONObject? = null,
    val aiConfig: JSONObject = JSONObject(),
    val aiMessages: List<JSONObject> = emptyList(),
    val aiJob: JSONObject? = null,
    val needsAIConsent: Boolean = false,
    val security: JSONObject = JSONObject(),
    val meeting: MeetingState = MeetingState(),
    val invite: String = "",
    val meetingInvitation: MeetingInvitation? = null,
    val meetingInviteBusy: Boolean = false,
    val meetingInviteRecipients: Set<String> = emptySet(),
    val meetingInviteNotice: String = "",
    val meetingNavigationRequest: Long = 0,
    val meetingRoom: String = "",
    val meetingJoining: Boolean = false,
    val meetingError: String? = null,
    val meetingNotice: String = "",
    val meetingChatOpen: Boolean = false,
    val meetingChatDraft: String = "",
    val meetingSpeakers: Set<String> = emptySet(),
    val meetingInviteQuery: String = "",
    val blocks: List<JSONObject> = emptyList(),
    val contactDetail: JSONObject? = null,
    val closure: JSONObject = JSONObject(),
    val profileCoverImage: String = "",
    val notificationPreferences: JSONObject = JSONObject(),
    val notificationConfig: JSONObject = JSONObject(),
    val mutedChatGroups: Set<String> = emptySet(),
    val groupNotificationPreferencesLoaded: Boolean = false,
    val securitySetup: JSONObject? = null,
    val postDetail: JSONObject? = null,
    val nft: JSONObject = JSONObject(),
    val aiHistory: List<JSONObject> = emptyList(),
    val aiConversations: List<JSONObject> = emptyList(),
    val aiBusy: Boolean = false,
    val aiHasPendingRequest: Boolean = false,
    val call: JSONObject? = null,
    val callHistory: List<CallHistoryEntry> = emptyList(),
    val callHistoryLoaded: Boolean = false,
    val callHistoryFailed: Boolean = false,
    val callEnding: Boolean = false,
    val callConnected: Boolean = false,
    val callMuted: Boolean = false,
    val callSpeaker: Boolean = false,
    val groupMembers: JSONObject = JSONObject(),
    val groupInvite: JSONObject? = null,
    val pushStatus: String = "尚未注册本机推送",
    val recovery: JSONObject? = null,
)
