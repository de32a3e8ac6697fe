/*
 * Runs a foreground service that keeps a voice session alive, with one shared
 * AudioSessionOwnership deciding which session id is current. begin reserves an id and starts the
 * service with START. The service then promotes itself to foreground, adding the microphone type
 * when asked, and shows a notification whose end action sends STOP for that id. end releases
 * ownership without running the stop callback and sends RELEASE. After each command, if no owner
 * remains, the service stops itself.
 */
package cc.draravan.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.UUID

internal class AudioSessionService : Service() {
    companion object {
        private const val CHANNEL = "active-audio"
        private const val NOTIFICATION_ID = 406
        private const val START = "cc.draravan.audio.START"
        private const val STOP = "cc.draravan.audio.STOP"
        private const val RELEASE = "cc.draravan.audio.RELEASE"
        private val ownership = AudioSessionOwnership()

        fun hasActiveSession(): Boolean = ownership.current() != null

        fun isCurrent(owner: String?): Boolean = owner != null && ownership.current() == owner

        /**
         * Reserving before starting the service makes a concurrent second begin fail in reserve.
         * If startForegroundService throws, the reservation is undone and the error is rethrown.
         */
        fun begin(context: Context, microphone: Boolean, onStop: () -> Unit): String {
            val id = UUID.randomUUID().toString()
            ownership.reserve(id, onStop)
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, AudioSessionService::class.java).setAction(START)
                        .putExtra("microphone", microphone)
                        .putExtra("owner", id)
                )
                id
            } catch (error: Exception) {
                ownership.release(id)
                throw error
            }
        }

        fun end(context: Context, owner: String?) {
            // Stale or null ids do nothing. Ownership is already released before the service is
            // told, so a failure to start the service is ignored.
            if (owner == null || !ownership.release(owner)) return
            runCatching {
                context.startService(
                    Intent(context, AudioSessionService::class.java).setAction(RELEASE).putExtra("owner", owner)
                )
            }
        }

        /**
         * Sends START again for the same id, so foreground is reapplied with the microphone type
         * added.
         */
        fun enableMicrophone(context: Context, owner: String?) {
            check(isCurrent(owner)) { "音频会话已结束" }
            ContextCompat.startForegroundService(
                context,
                Intent(context, AudioSessionService::class.java).setAction(START)
                    .putExtra("owner", owner)
                    .putExtra("microphone", true)
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "进行中的语音", NotificationManager.IMPORTANCE_LOW)
        )
        // A service started through startForegroundService must call startForeground soon, so it
        // does so here with a notification that has no end action.
        foreground(notification(null), false)
    }

    /**
     * The last id this service promoted; onDestroy stops it.
     */
    private var owner: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val id = intent?.getStringExtra("owner")
        when (action) {
            // A START for an id that is no longer current is ignored. If the promotion is refused,
            // the session is stopped, which runs its callback.
            START -> if (id != null && ownership.current() == id) {
                owner = id
                try {
                    foreground(notification(id), intent?.getBooleanExtra("microphone", false) == true)
                } catch (_: SecurityException) {
                    ownership.stop(id)
                } catch (_: IllegalStateException) {
                    ownership.stop(id)
                }
            }
            STOP -> if (id != null) ownership.stop(id)
            RELEASE -> Unit
        }
        // stopSelfResult succeeds only when startId is the newest start, so a START that arrived
        // meanwhile keeps the service running.
        if (ownership.current() == null && stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE)
        return START_NOT_STICKY
    }

    private fun foreground(notification: Notification, microphone: Boolean) {
        // Foreground types need API 29 and the microphone type needs API 30. On API 29 with
        // microphone set, only media playback applies.
        if (Build.VERSION.SDK_INT >= 29) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                if (Build.VERSION.SDK_INT >= 30 && microphone)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else 0
            startForeground(NOTIFICATION_ID, notification, type)
        } else startForeground(NOTIFICATION_ID, notification)
    }

    private fun notification(id: String?): Notification {
        val launch = PendingIntent.getActivity(
            this, 12, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("type", "active_audio")
                .putExtra("audioOwner", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("DRARAVAN 语音正在运行")
            .setContentText("点击返回；可随时结束语音连接")
            .setContentIntent(launch)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .also { builder ->
                id?.let { value ->
                    val stop = PendingIntent.getService(
                        this, 13,
                        Intent(this, AudioSessionService::class.java).setAction(STOP)
                            .setData(Uri.parse("draravan-audio://stop/$value"))
                            .putExtra("owner", value),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    builder.addAction(Notification.Action.Builder(null, "结束", stop).build())
                }
            }
            .build()
    }

    override fun onDestroy() {
        // Stops the session only if this service's id is still current; stop ignores any other id.
        owner?.let(ownership::stop)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
