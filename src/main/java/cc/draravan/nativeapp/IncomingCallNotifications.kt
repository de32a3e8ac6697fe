/*
 * Posts one incoming voice-call notification and later checks the taps that come back from it.
 * showVerified stores a JSON record in PrivateStore holding a nonce, the callId, expiresAt and the
 * session fingerprint, and it puts that nonce into every PendingIntent. verifiedRecord accepts an
 * intent only while its nonce, the session and the capability value still match that record and
 * the call has not expired. handleNavigation runs that check, publishes an answer request for the
 * answer action, clears the record and bumps a counter that observers watch.
 */
package cc.draravan.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import cc.draravan.nativeapp.domain.IncomingCallHint
import cc.draravan.nativeapp.domain.uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object IncomingCallNotifications {
    const val CAPABILITY = "push.incoming.session"
    private const val CHANNEL = "incoming-calls"
    private const val ID = 407
    private const val RECORD = "push.incoming.navigation"
    private const val TAG = "draravan.incoming-call"
    data class AnswerRequest(val callId: String, val session: String, val expiresAt: Long)
    /**
     * StateFlow drops a value equal to the current one, so a counter is used here: each accepted
     * navigation adds one (3 becomes 4) and observers see every request.
     */
    private val presentation = MutableStateFlow(0L)
    val presentationRequests: StateFlow<Long> = presentation.asStateFlow()
    /**
     * Holds the last answered call until consumeAnswer resets it to null, so a collector that
     * starts later still receives it.
     */
    private val answer = MutableStateFlow<AnswerRequest?>(null)
    val answerRequests: StateFlow<AnswerRequest?> = answer.asStateFlow()
    fun consumeAnswer() { answer.value = null }
    /**
     * Written by setForeground without the lock and read inside synchronized methods, hence
     * volatile.
     */
    @Volatile private var foregroundState = false
    val foreground: Boolean get() = foregroundState
    @Synchronized
    fun verifiedRecord(context: Context, intent: Intent?): JSONObject? {
        val store = PrivateStore(context)
        // A missing or malformed stored record yields null, so no intent is accepted.
        val record = runCatching { store.get(RECORD).orEmpty().let(::JSONObject) }.getOrNull() ?: return null
        // The tapped intent's nonce must equal the stored one, which ties the tap to the
        // notification posted last.
        if (intent?.getStringExtra("callNonce") != str(record, "nonce") ||
            !IncomingCallHint.sameSession(str(record, "session"), store.get("session").orEmpty()) ||
            store.get(CAPABILITY) != str(record, "session")) return null
        val hint = IncomingCallHint(str(record, "callId"), record.optLong("expiresAt"))
        return record.takeIf { hint.validAt(System.currentTimeMillis()) }
    }
    fun setForeground(visible: Boolean) {
        foregroundState = visible
        if (!visible) ChatMessageNotifications.dismissBanner()
    }
    fun canReceive(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel id does not reset an importance the user changed, so the
        // check below reads the current setting.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "语音来电", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "经过账号验证的语音来电提醒"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            enableVibration(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        })
        // A missing channel counts as importance 0 and fails the DEFAULT threshold.
        return NativePush.allowed(context) &&
            (manager.getNotificationChannel(CHANNEL)?.importance ?: 0) >= NotificationManager.IMPORTANCE_DEFAULT
    }

    @Synchronized
    fun showVerified(context: Context, hint: IncomingCallHint, session: String): Boolean {
        if (foregroundState || AudioSessionService.hasActiveSession() ||
            !hint.validAt(System.currentTimeMillis()) || !canReceive(context)) {
            return false
        }
        val store = PrivateStore(context)
        // The session must be the stored, non-blank one, and the capability must equal its
        // fingerprint.
        if (store.get("session") != session || session.isBlank()) return false
        val fingerprint = IncomingCallHint.sessionFingerprint(session)
        if (store.get(CAPABILITY) != fingerprint) return false
        val previous = runCatching { store.get(RECORD).orEmpty().let(::JSONObject) }.getOrNull()
        // Keep the previous nonce when the same call is announced again.
        val reuse = previous != null && str(previous, "callId") == hint.callId &&
            str(previous, "session") == fingerprint
        // A blank stored nonce on a repeat announcement is replaced with a fresh one.
        val nonce = if (reuse) str(previous!!, "nonce").ifBlank(::uuid) else uuid()
        val record = obj(
            "nonce" to nonce,
            "callId" to hint.callId,
            "expiresAt" to hint.expiresAt,
            "session" to fingerprint
        )
        // Stored before posting so a tap that arrives right after notify can already be verified.
        store.put(RECORD, record.toString())
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("type", "incoming_call").putExtra("callNonce", nonce)
        // Request codes 407 to 410 differ and each action carries the nonce, so the four
        // PendingIntents stay separate and FLAG_UPDATE_CURRENT only refreshes the same call's
        // extras.
        val openPending = PendingIntent.getActivity(
            context, ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val answerPending = PendingIntent.getActivity(
            context, ID + 1, Intent(open).setAction("draravan.answer.$nonce")
                .putExtra("callAction", "answer"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val decline = PendingIntent.getBroadcast(
            context, ID + 2, Intent(context, DeclineCallReceiver::class.java)
                .setAction("draravan.decline.$nonce").putExtra("callNonce", nonce),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val fullScreen = PendingIntent.getActivity(
            context, ID + 3, Intent(context, IncomingCallPromptActivity::class.java)
                .setAction("draravan.prompt.$nonce").putExtra("callNonce", nonce),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Timeout is the time left, e.g. expiresAt 30 000 ms ahead gives 30 000; if expiry has
        // passed meanwhile it becomes 1 ms rather than zero or negative.
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("DRARAVAN 语音来电").setContentText("加密语音通话")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(openPending)
            .setAutoCancel(true).setOnlyAlertOnce(true)
            .setTimeoutAfter((hint.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
        val manager = context.getSystemService(NotificationManager::class.java)
        // Below API 34 no runtime check exists; from 34 on the manager decides.
        val fullScreenAllowed = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()
        // CallStyle needs API 31 and is used only together with a full-screen intent; otherwise
        // plain decline and answer actions are added.
        if (Build.VERSION.SDK_INT >= 31 && fullScreenAllowed) {
            val caller = Person.Builder().setName("DRARAVAN 语音来电").setImportant(true).build()
            builder.setStyle(
                Notification.CallStyle.forIncomingCall(caller, decline, answerPending)
            )
        } else {
            builder.addAction(Notification.Action.Builder(null, "拒接", decline).build())
                .addAction(Notification.Action.Builder(null, "接听", answerPending).build())
        }
        if (fullScreenAllowed) builder.setFullScreenIntent(fullScreen, true)
        val notification = builder.build()
        // A new call cancels the old notification first so it alerts afresh; a repeat is updated
        // in place, and setOnlyAlertOnce keeps it from alerting again.
        if (!reuse) manager.cancel(TAG, ID)
        manager.notify(TAG, ID, notification)
        // The state may have changed while posting; withdraw a stale notification.
        if (store.get("session") != session ||
            store.get(CAPABILITY) != fingerprint ||
            !hint.validAt(System.currentTimeMillis()) || foregroundState) {
            clear(context, hint.callId)
            return false
        }
        // notify does not report whether the notification is shown, so the result comes from the
        // active list.
        return manager.activeNotifications.any { it.tag == TAG && it.id == ID }
    }

    @Synchronized
    fun clear(context: Context, callId: String? = null) {
        val store = PrivateStore(context)
        val record = runCatching { store.get(RECORD).orEmpty().let(::JSONObject) }.getOrNull()
        // With a callId, only the matching stored call is cleared, so cleanup for an older call
        // leaves a newer one alone; null clears unconditionally and also revokes the capability.
        if (callId != null && record?.let { str(it, "callId") } != callId) return
        context.getSystemService(NotificationManager::class.java).cancel(TAG, ID)
        store.put(RECORD, null)
        if (callId == null) {
            store.put(CAPABILITY, null)
        }
    }

    @Synchronized
    fun handleNavigation(context: Context, intent: Intent?) {
        intent ?: return
        when (intent.getStringExtra("type")) {
            "incoming_call" -> {
                // Unverified or expired taps return before the counter is bumped.
                val record = verifiedRecord(context, intent) ?: return
                if (intent.getStringExtra("callAction") == "answer") {
                    answer.value = AnswerRequest(
                        str(record, "callId"), str(record, "session"), record.optLong("expiresAt")
                    )
                }
                // Removing the record means the same tap cannot pass verifiedRecord twice.
                clear(context, str(record, "callId"))
            }
            "active_audio" -> {
                // Audio taps count only when their owner is the current audio session.
                if (!AudioSessionService.isCurrent(intent.getStringExtra("audioOwner"))) return
            }
            else -> return
        }
        presentation.value += 1
        ForegroundSyncSignal.request()
    }
}
