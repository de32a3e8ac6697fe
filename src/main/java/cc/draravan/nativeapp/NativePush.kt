/*
 * Registers this device for push notifications and returns a status message instead of throwing on
 * expected failures. It first checks that the stored session still matches and that the server
 * offers FCM. It then starts Firebase, fetches a token and posts it with a persistent installation
 * id, the locale and whether incoming calls are supported. The session is checked again after each
 * suspending step.
 */
package cc.draravan.nativeapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.IncomingCallHint
import cc.draravan.nativeapp.domain.uuid
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object NativePush {
    /**
     * Notifications count as allowed only when they are enabled for the app. On API 33 and above,
     * the POST_NOTIFICATIONS permission must also be granted; below 33 that check is skipped.
     */
    fun allowed(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    suspend fun register(context: Context, session: String): String {
        val store = PrivateStore(context)
        if (session.isBlank() || store.get("session") != session) return "登录状态已变化"
        // The incoming-call capability is cleared up front, so every early return below leaves it
        // unset.
        store.put(IncomingCallNotifications.CAPABILITY, null)
        val api = DraravanApi(store.server())
        val config = api.request("/api/notifications/config")
        if (!config.map("providers").map("fcm").optBoolean("available")) return "服务器 Android 推送尚未就绪"
        if (FirebaseApp.initializeApp(context) == null) return "推送配置无法初始化"
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.isAutoInitEnabled = true
        // Bridge the Firebase token task into the coroutine
        val token = suspendCancellableCoroutine<String> { continuation ->
            firebaseMessaging.token
                .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        }
        // Fetching the token suspends, so a logout or account switch during the wait is caught
        // here, before anything is posted.
        if (store.get("session") != session) return "登录状态已变化"
        val supportsIncoming = config.optBoolean("androidIncomingCallRegistrationAvailable", false) &&
            IncomingCallNotifications.canReceive(context)
        // The id is created on the first registration and reused on every later one.
        val installationId = store.get("push.installation") ?: uuid().also { store.put("push.installation", it) }
        obj(
            "installationId" to installationId,
            "platform" to "android",
            "token" to token,
            "locale" to Locale.getDefault().toLanguageTag(),
            "supportsIncomingCalls" to supportsIncoming,
        ).also { api.request("/api/notifications/devices", session, "POST", it) }
        if (store.get("session") != session) return "登录状态已变化"
        // canReceive is checked again because the device's state may have changed during the POST.
        if (supportsIncoming && IncomingCallNotifications.canReceive(context)) {
            store.put(IncomingCallNotifications.CAPABILITY, IncomingCallHint.sessionFingerprint(session))
        }
        // The pending-registration flag is cleared only here, once the device has been posted
        // successfully.
        store.put("push.needsRegistration", null)
        return if (allowed(context)) "本机推送已注册，仍需真机验证到达" else "请允许系统通知；来电推送能力已关闭"
    }
}
