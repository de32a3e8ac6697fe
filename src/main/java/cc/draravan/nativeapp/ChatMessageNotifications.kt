/*
 * Decides which incoming chat messages to announce for the bound session and account. In the
 * foreground it shows an in-app banner; in the background it posts a system notification. Callers
 * bind a session and account, then feed message lists, visibility and active-conversation updates.
 * Each update cancels scheduled or shown announcements that no longer apply. New notices pass
 * through ChatNotificationPolicy, then through a delayed job in schedule, and present checks the
 * stored session again before showing anything. Switching sessions or calling clear bumps a
 * generation counter, so delayed jobs launched earlier are dropped.
 */
package cc.draravan.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.ChatGroupNotificationPreferences
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatMessagePresentation
import cc.draravan.nativeapp.domain.ChatNotice
import cc.draravan.nativeapp.domain.ChatNotificationPolicy
import cc.draravan.nativeapp.domain.IncomingCallHint
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

internal object ChatMessageNotifications {
    private const val CHANNEL = "messages"
    private const val TAG_PREFIX = "draravan.chat."
    /**
     * Coroutines launched here run on the main thread, so delayed jobs and main-thread callers
     * touch the shared fields below from the same thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val policy = ChatNotificationPolicy()
    /**
     * Fingerprint of the current session, or empty when there is none. It is part of every
     * notification tag and of the session-level preference keys.
     */
    private var sessionScope = ""
    private var accountId = ""
    /**
     * Bumped on each session change and on clear. A scheduled job remembers the value it saw at
     * launch and gives up if the value has since changed.
     */
    private var generation = 0L
    /**
     * Scheduled announcement jobs keyed by notice key, with at most one job per key.
     */
    private val pending = mutableMapOf<String, Job>()
    private val bannerState = MutableStateFlow<ChatNotice?>(null)
    val banner = bannerState.asStateFlow()
    fun dismissBanner() { bannerState.value = null }
    /**
     * Keys and notices from the last observe call. Group mutes, visibility and the active
     * conversation are mapped to notification keys through them.
     */
    private var knownIds = emptySet<String>()
    private var knownNotices = mapOf<String, ChatNotice>()

    /**
     * The channel is high importance and private on the lock screen. Posting from present calls
     * this first, so the channel exists before any notify.
     */
    fun ensureChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "聊天消息", NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                description = "新聊天消息；已查看及免打扰的消息不重复提醒"
                enableVibration(true)
            }
        )
    }

    /**
     * Example: "group:AbC" gives groupId "AbC" and scopeKey "group:abc". A non-group message from
     * peer "XY" gives an empty groupId and scopeKey "friend:xy".
     */
    private fun notice(message: NativeMessage) = ChatNotice(
        message.id, message.seq, message.outgoing, ChatMessagePresentation.readable(message),
        message.conversationKey.takeIf { it.startsWith("group:") }?.removePrefix("group:").orEmpty(),
        ChatMessagePolicy.deletionKey(message),
        if (message.conversationKey.startsWith("group:")) message.conversationKey.lowercase() else "friend:${message.peerUid.lowercase()}"
    )

    /**
     * ensureSession runs first because a session change resets accountId and loads the
     * session-level settings. Account-level muted groups and preferences then override those. Read
     * or parse failures are ignored.
     */
    fun bind(context: Context, account: String, session: String) {
        ensureSession(context, session)
        accountId = account
        cachedMutedGroups(context, account)?.let(policy::setMutedGroups)
        runCatching { PrivateStore(context).get("chatNotificationPreferences.account.$account")?.let(::JSONObject) }
            .getOrNull()?.let { policy.setEnabled(it.optBoolean("enabled", true) && it.optBoolean("messages", true)) }
    }

    private fun ensureSession(context: Context, session: String) {
        val nextScope = if (session.isBlank()) "" else IncomingCallHint.sessionFingerprint(session)
        // An unchanged fingerprint means rebinding the same session keeps pending jobs, the banner
        // and known notices.
        if (nextScope == sessionScope) return
        // A new session drops everything tracked for the previous one.
        pending.values.forEach(Job::cancel); pending.clear(); generation += 1; bannerState.value = null; accountId = ""; knownIds = emptySet(); knownNotices = emptyMap(); sessionScope = nextScope
        policy.bind(nextScope)
        // Missing or unreadable preferences count as enabled. Enabled needs both the "enabled" and
        // "messages" flags, each defaulting to true.
        val enabled = runCatching { PrivateStore(context).get("chatNotificationPreferences.$nextScope")?.let(::JSONObject) }
            .getOrNull()?.let { it.optBoolean("enabled", true) && it.optBoolean("messages", true) } ?: true
        policy.setEnabled(enabled)
        runCatching { PrivateStore(context).get("chatMutedGroups.session.$nextScope")?.let(::JSONObject)?.let(ChatGroupNotificationPreferences::parse) }
            .getOrNull()?.let(policy::setMutedGroups)
    }

    /**
     * Takes effect only for the bound account while a session exists. The normalized pair is
     * stored under both the session and the account key, and storage errors are swallowed.
     */
    fun preferences(context: Context, account: String, value: JSONObject) {
        if (account.isBlank() || account != accountId || sessionScope.isBlank()) return
        val enabled = value.optBoolean("enabled", true) && value.optBoolean("messages", true)
        policy.setEnabled(enabled)
        runCatching { obj("enabled" to value.optBoolean("enabled", true), "messages" to value.optBoolean("messages", true)).toString().also { PrivateStore(context).put("chatNotificationPreferences.$sessionScope", it); PrivateStore(context).put("chatNotificationPreferences.account.$account", it) } }
        if (!enabled) {
            bannerState.value = null
            pending.values.forEach(Job::cancel)
            pending.clear()
            // dismiss matches on TAG_PREFIX alone, so disabling removes chat notifications of
            // every session scope, not only the current one.
            dismiss(context)
        }
    }

    fun cachedMutedGroups(context: Context, account: String): Set<String>? =
        runCatching { PrivateStore(context).get("chatMutedGroups.account.$account")?.let(::JSONObject)?.let(ChatGroupNotificationPreferences::parse) }.getOrNull()

    /**
     * Replaces the mute set and persists it per account and per session. Known notices whose
     * lowercased group ID is in the set lose their banner, pending job and posted notification.
     */
    fun groups(context: Context, account: String, groups: Set<String>) {
        if (account.isBlank() || account != accountId || sessionScope.isBlank()) return
        policy.setMutedGroups(groups)
        runCatching {
            val encoded = ChatGroupNotificationPreferences.encode(groups).toString()
            PrivateStore(context).put("chatMutedGroups.account.$account", encoded)
            PrivateStore(context).put("chatMutedGroups.session.$sessionScope", encoded)
        }
        val affected = knownNotices.values.filter { it.groupId.lowercase() in groups }
        val keys = affected.map(ChatNotice::key).toSet()
        if (bannerState.value?.key in keys) bannerState.value = null
        keys.forEach { pending.remove(it)?.cancel() }
        cancelPresented(context, keys)
    }

    /**
     * Cancels posted notifications whose tag, after the current session prefix, is one of the
     * given keys.
     */
    private fun cancelPresented(context: Context, keys: Set<String>) {
        if (keys.isEmpty()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val prefix = "$TAG_PREFIX$sessionScope."
        // Tags have the form "draravan.chat.<scope>.<key>". Only the current session's notifications
        // can match.
        manager.activeNotifications.filter { item -> item.tag?.startsWith(prefix) == true && item.tag.removePrefix(prefix) in keys }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * With synced true the policy returns fresh notices to announce. Otherwise it only reconciles
     * its state and nothing is announced. Example: knownIds {a, b} and new keys {b, c} give
     * removed {a}.
     */
    fun observe(context: Context, account: String, messages: List<NativeMessage>, synced: Boolean) {
        if (account.isBlank() || account != accountId) return
        val notices = messages.map(::notice)
        val fresh = if (synced) policy.observe(notices) else { policy.reconcile(notices); emptyList() }
        val visibleIds = notices.map(ChatNotice::key).toSet()
        val removed = knownIds - visibleIds
        // Notices that are gone, not eligible, or in the open conversation must not stay presented.
        val cancelled = removed + notices.filter { !it.eligible || policy.isActiveConversation(it) }.map(ChatNotice::key)
        if (bannerState.value?.key in cancelled) bannerState.value = null
        knownIds = visibleIds; knownNotices = notices.associateBy(ChatNotice::key)
        pending.keys.filter(cancelled::contains).forEach { pending.remove(it)?.cancel() }
        val manager = context.getSystemService(NotificationManager::class.java)
        val prefix = "$TAG_PREFIX$sessionScope."
        manager.activeNotifications.filter { item -> item.tag?.startsWith(prefix) == true && item.tag.removePrefix(prefix) in cancelled }
            .forEach { manager.cancel(it.tag, it.id) }
        // Local announcements are scheduled only while the app is in the foreground.
        if (IncomingCallNotifications.foreground) fresh.forEach { schedule(context.applicationContext, it, true) }
    }

    /**
     * Each entry is resolved to a conversation scope in one of three ways. A key containing '|' is
     * used as is, and a known scopeKey is used directly. Anything else is treated as a message ID
     * and mapped to its notice's scope only when exactly one known notice has that ID; unresolved
     * entries are dropped.
     */
    fun visible(context: Context, account: String, owner: String, messages: Set<String>) {
        if (account.isBlank() || account != accountId) return
        val scopes = messages.mapNotNull { key ->
            when {
                key.contains('|') -> key
                knownNotices.values.any { it.scopeKey == key } -> key
                else -> knownNotices.values.filter { it.messageId == key }.singleOrNull()?.scopeKey
            }
        }.toSet()
        policy.setVisible(owner, scopes); if (bannerState.value?.scopeKey in scopes) bannerState.value = null
        val keys = knownNotices.values.filter { it.scopeKey in scopes }.map(ChatNotice::key).toSet()
        keys.forEach { pending.remove(it)?.cancel() }
        cancelPresented(context, keys)
    }

    fun clearVisible(owner: String) { policy.removeVisible(owner) }

    /**
     * The conversation is "group:<id>" when a group is given, "friend:<uid>" for a peer, and null
     * when inactive or when neither is set. Announcements already scheduled or shown for it are
     * withdrawn.
     */
    fun activeConversation(context: Context, account: String, owner: String, peerUid: String, groupId: String, active: Boolean) {
        if (account.isBlank() || account != accountId) return
        val conversation = when { !active -> null; groupId.isNotBlank() -> "group:$groupId"; peerUid.isBlank() -> null; else -> "friend:$peerUid" }
        policy.setActiveConversation(owner, conversation)
        val activeKeys = knownNotices.values.filter(policy::isActiveConversation).map(ChatNotice::key).toSet()
        if (bannerState.value?.let(policy::isActiveConversation) == true) bannerState.value = null
        activeKeys.forEach { pending.remove(it)?.cancel() }
        cancelPresented(context, activeKeys)
    }

    fun clearActiveConversation(owner: String) { policy.removeActiveConversation(owner) }

    /**
     * Entry point for push-delivered message hints, built from only the ID and sequence. It
     * proceeds only if the stored session equals the given one, and binds to it before scheduling
     * a non-local announcement.
     */
    fun remote(context: Context, session: String, messageId: String, serverSeq: Long) {
        val message = ChatNotice(messageId, serverSeq)
        if (session.isBlank() || !message.valid) return
        scope.launch {
            if (runCatching { PrivateStore(context).get("session") }.getOrNull() != session) return@launch
            ensureSession(context, session)
            schedule(context.applicationContext, message, false)
        }
    }

    /**
     * A local notice is skipped when a job for its key is already pending, while a remote one
     * replaces it. The job is lazy and stored in pending before it starts, so the finally block
     * can compare identity.
     */
    private fun schedule(context: Context, message: ChatNotice, local: Boolean) {
        if (!policy.canPresent(message, local) || (local && pending.containsKey(message.key))) return
        pending.remove(message.key)?.cancel(); val snapshot = generation
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Short delay so a message that is read right away is not announced.
                if (local || IncomingCallNotifications.foreground) delay(if (local) 1_500L else 1_200L)
                if (snapshot != generation) return@launch
                // A local announcement is dropped if the app left the foreground during the delay.
                if (local && !IncomingCallNotifications.foreground) return@launch
                present(context, message, local)
            } finally {
                // Removes only its own entry. A newer job for the same key, or a map already
                // cleared by a session change, is left alone.
                if (snapshot == generation && pending[message.key] === coroutineContext[Job]) pending.remove(message.key)
            }
        }.also { pending[message.key] = it; it.start() }
    }

    /**
     * In the background, system notifications also need NativePush.allowed. Both paths require
     * that the stored session still matches the scope and that policy.claim accepts the notice.
     */
    private fun present(context: Context, message: ChatNotice, local: Boolean) {
        if (sessionScope.isBlank()) return
        val foreground = IncomingCallNotifications.foreground
        if (!foreground && !NativePush.allowed(context)) return
        val session = runCatching { PrivateStore(context).get("session").orEmpty() }.getOrDefault("")
        if (!IncomingCallHint.sameSession(sessionScope, session) || !policy.claim(message, local)) return
        ensureChannel(context)
        if (foreground) {
            // The banner prefers the richer notice from the last observe and falls back to the
            // bare notice built from the push.
            bannerState.value = knownNotices[message.key] ?: message
            AppFeedback.message(context)
            return
        }
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            val tag = "$TAG_PREFIX$sessionScope.${message.key}"
            // Setting the tag as the action makes each message's Intent distinct, so
            // PendingIntents for different messages do not overwrite each other's extras.
            val open = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(tag).putExtra("type", "chat_message")
                .putExtra("messageId", message.messageId).putExtra("serverSeq", message.serverSeq.toString())
            val pendingIntent = PendingIntent.getActivity(context, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            manager.notify(tag, 0, Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("DRARAVAN")
                .setContentText("收到一条加密消息")
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(pendingIntent)
                .setAutoCancel(true).setOnlyAlertOnce(true).setNumber(1)
                .setGroup("draravan.messages").build())
        } catch (_: Exception) { policy.release(message) }
    }

    private fun dismiss(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications.filter { it.tag?.startsWith(TAG_PREFIX) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Performs the same reset as a session change, then empties the scope, unbinds the policy and
     * removes every chat notification.
     */
    fun clear(context: Context) {
        pending.values.forEach(Job::cancel)
        pending.clear(); generation += 1; bannerState.value = null; accountId = ""; knownIds = emptySet(); knownNotices = emptyMap(); sessionScope = ""; policy.bind("")
        dismiss(context)
    }
}
