/*
 * Handles Firebase push events: a new token flags the device for re-registration and drops the
 * stored incoming-call capability, while each incoming message first requests a foreground sync
 * when a session is stored. Messages are then routed by the "type" data field. Incoming calls are
 * checked against the server before any notification appears, chat messages go to
 * ChatMessageNotifications, and any other type becomes a generic message notification only if push
 * is allowed and a session exists.
 */
package cc.draravan.nativeapp

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.CallRepository
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import cc.draravan.nativeapp.domain.IncomingCallHint
import cc.draravan.nativeapp.domain.uuid
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DraravanPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // With the capability cleared, verifyIncoming ignores call hints until the stored value
        // again equals the session fingerprint.
        runCatching { PrivateStore(this).run { put("push.needsRegistration", "true"); put(IncomingCallNotifications.CAPABILITY, null) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val hasSession = runCatching { PrivateStore(this).get("session")?.isNotBlank() == true }.getOrDefault(false)
        if (hasSession) ForegroundSyncSignal.request()
        if (message.data["type"] == "incoming_call") { verifyIncoming(message.data); return }
        if (message.data["type"] == "chat_message") {
            val session = runCatching { PrivateStore(this).get("session").orEmpty() }.getOrDefault("")
            // A missing messageId becomes an empty string, and a missing or non-numeric serverSeq
            // becomes 0.
            ChatMessageNotifications.remote(this, session, message.data["messageId"].orEmpty(), message.data["serverSeq"]?.toLongOrNull() ?: 0L)
            return
        }
        if (!NativePush.allowed(this) || runCatching { PrivateStore(this).get("session")?.isNotBlank() == true }.getOrDefault(false).not()) return
        val manager = getSystemService(NotificationManager::class.java); ChatMessageNotifications.ensureChannel(this)
        // The tag comes from the data messageId, then the Firebase message id, then a random uuid,
        // so a repeated id replaces its earlier notification instead of stacking.
        val tag = message.data["messageId"].orEmpty().ifBlank { message.messageId.orEmpty().ifBlank { uuid() } }
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the tag's hash as the request code keeps PendingIntents for different tags apart
        // unless their hashes collide.
        val pending = PendingIntent.getActivity(this, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.notify(tag, 0, Notification.Builder(this, "messages")
            .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("DRARAVAN").setContentText("收到新的消息或活动，打开 DRARAVAN 查看")
            .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(pending).setAutoCancel(true).setGroup("draravan.messages").build())
    }

    private fun verifyIncoming(data: Map<String, String>) {
        runCatching {
            // This return leaves verifyIncoming entirely because runCatching is inline, so a hint
            // that fails to parse shows nothing.
            val hinted = IncomingCallHint.parse(data, System.currentTimeMillis()) ?: return
            val store = PrivateStore(this); val session = store.get("session").orEmpty()
            if (session.isBlank() || IncomingCallNotifications.foreground || AudioSessionService.hasActiveSession() || !IncomingCallNotifications.canReceive(this) || store.get(IncomingCallNotifications.CAPABILITY) != IncomingCallHint.sessionFingerprint(session)) return
            runBlocking(Dispatchers.IO) {
                // The 7 s cap covers the whole check; a timeout exception is swallowed by the
                // outer runCatching, so nothing is shown.
                withTimeout(7_000) {
                    val repo = CallRepository(incomingCallApi(store.server()), session)
                    val snapshot = repo.incoming(hinted) ?: return@withTimeout
                    // The earliest parseable server deadline wins if it is sooner than the hint: a
                    // hint expiring at 30_000 with ringExpiresAt 20_000 becomes 20_000.
                    val incoming = listOf("expiresAt", "ringingExpiresAt", "ringExpiresAt")
                        .mapNotNull { IncomingCallHint.parseDeadline(snapshot.str(it)) }.minOrNull()?.let { minOf(hinted.expiresAt, it) } ?: hinted.expiresAt
                    val verified = hinted.copy(expiresAt = incoming)
                    // The session may have changed or the call expired during the network request.
                    if (store.get("session") != session || !verified.validAt(System.currentTimeMillis())) return@withTimeout
                    if (!IncomingCallNotifications.showVerified(this@DraravanPushService, verified, session)) return@withTimeout
                    // State is checked again after posting, and the notification is withdrawn if
                    // the session, capability or validity changed meanwhile.
                    if (store.get("session") != session || store.get(IncomingCallNotifications.CAPABILITY) != IncomingCallHint.sessionFingerprint(session) || !verified.validAt(System.currentTimeMillis())) {
                        IncomingCallNotifications.clear(this@DraravanPushService, hinted.callId)
                        return@withTimeout
                    }
                    val acknowledged = repo.acknowledge(hinted.callId)
                    // If the acknowledgement disagrees with the verified hint, the shown call is
                    // removed.
                    if (!verified.matches(acknowledged, System.currentTimeMillis()) || store.get("session") != session) {
                        IncomingCallNotifications.clear(this@DraravanPushService, hinted.callId)
                    }
                }
            }
        }
    }
}
