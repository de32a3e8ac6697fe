/*
 * Holds the user's sound and vibration choices and plays the short message alert. load fills a
 * StateFlow from SharedPreferences, and save writes there before updating the flow. message first
 * passes several gates: the ringing flag, an active audio session, and mayAlert, which checks
 * do-not-disturb, ringer mode, push permission and channel importance. It then plays the channel's
 * sound or the default notification sound, stopped after a fixed delay, and a short vibration,
 * each when both the stored choice and the channel allow it. vibrate is also used with repeat set
 * for a looping ringtone-style pattern.
 */
package cc.draravan.nativeapp

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AppFeedback {
    @Volatile internal var ringing = false
    private val mutable = MutableStateFlow(FeedbackPreferences())
    val preferences: StateFlow<FeedbackPreferences> = mutable.asStateFlow()

    /**
     * Keys that were never saved default to true, so every kind of feedback starts switched on.
     */
    fun load(context: Context) {
        val preferences = context.getSharedPreferences("draravan.feedback", Context.MODE_PRIVATE)
        mutable.value = FeedbackPreferences(
            messageSound = preferences.getBoolean("messageSound", true),
            messageVibration = preferences.getBoolean("messageVibration", true),
            callSound = preferences.getBoolean("callSound", true),
            callVibration = preferences.getBoolean("callVibration", true),
            touch = preferences.getBoolean("touch", true)
        )
    }

    fun save(context: Context, value: FeedbackPreferences) {
        // commit writes synchronously and returns false on failure; check then throws
        // IllegalStateException, so the flow only changes after the values are stored.
        check(context.getSharedPreferences("draravan.feedback", Context.MODE_PRIVATE).edit()
            .putBoolean("messageSound", value.messageSound)
            .putBoolean("messageVibration", value.messageVibration)
            .putBoolean("callSound", value.callSound)
            .putBoolean("callVibration", value.callVibration)
            .putBoolean("touch", value.touch)
            .commit())
        mutable.value = value
    }

    fun mayAlert(context: Context, channel: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        val audio = context.getSystemService(AudioManager::class.java)
        if (manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL ||
            audio.ringerMode == AudioManager.RINGER_MODE_SILENT || !NativePush.allowed(context)
        ) return false
        // A missing channel counts as IMPORTANCE_HIGH and passes. A channel lowered to
        // IMPORTANCE_LOW (2) is below IMPORTANCE_DEFAULT (3) and blocks the alert.
        return (manager.getNotificationChannel(channel)?.importance ?: NotificationManager.IMPORTANCE_HIGH) >=
            NotificationManager.IMPORTANCE_DEFAULT
    }

    fun message(context: Context) {
        // The vibrate part is skipped here too, because the early return ends the whole method.
        if (ringing || AudioSessionService.hasActiveSession() || !mayAlert(context, "messages")) return
        val value = mutable.value
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("messages")
        // Sound needs normal ringer mode, so vibrate mode can still vibrate but stays silent. A
        // channel whose sound is set to none (null) also mutes it, while a missing channel uses
        // the default notification tone.
        if (value.messageSound &&
            context.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            (channel == null || channel.sound != null)
        ) {
            // Any failure while resolving or playing the tone gives null, and the stop scheduled
            // below then does nothing.
            val tone = runCatching {
                val uri = channel?.sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // Notification usage plays the tone at notification volume.
                RingtoneManager.getRingtone(context, uri)?.also { sound ->
                    sound.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                    sound.play()
                }
            }.getOrNull()
            // Cut the tone short so a message sound never plays in full.
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 1,200 ms after posting, on the main looper.
                runCatching { tone?.stop() }
            }, 1_200)
        }
        // A one-shot vibration, only if the channel has vibration on or does not exist.
        if (value.messageVibration && (channel == null || channel.shouldVibrate())) vibrate(context, false)
    }

    fun vibrate(context: Context, repeat: Boolean) {
        // Returns silently on devices without a vibrator service or hardware.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        val effect = if (repeat)
            // Timings in ms: wait 0, on 400, off 300, on 400, off 1,800. Repeat index 0 loops the
            // whole 2,900 ms cycle until cancelled, while the one-shot buzzes for 70 ms.
            VibrationEffect.createWaveform(longArrayOf(0, 400, 300, 400, 1_800), 0)
        else VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE)
        // Errors thrown by vibrate are swallowed, so feedback never crashes the caller.
        runCatching {
            vibrator.vibrate(effect, AudioAttributes.Builder()
                .setUsage(if (repeat) AudioAttributes.USAGE_NOTIFICATION_RINGTONE else AudioAttributes.USAGE_NOTIFICATION)
                .build())
        }
    }
}
