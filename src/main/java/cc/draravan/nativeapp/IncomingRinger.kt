/*
 * Starts and stops the incoming-call ringtone and vibration, based on AppFeedback preferences and
 * the "incoming-calls" notification channel. It remembers what it started, so stop undoes only
 * that. start always calls stop first, so repeated starts never stack sounds or vibrations.
 */
package cc.draravan.nativeapp

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator

class IncomingRinger(private val context: Context) {
  private var ringtone: Ringtone? = null
  private var vibrated = false

  fun start() {
    stop()
    // ringing is set even when mayAlert returns false below, so it marks a ringing call rather
    // than audible sound.
    AppFeedback.ringing = true
    AppFeedback.load(context)
    if (!AppFeedback.mayAlert(context, "incoming-calls")) return
    val prefs = AppFeedback.preferences.value
    val channel = context.getSystemService(NotificationManager::class.java)
      .getNotificationChannel("incoming-calls")
    // Sound needs the preference on, the ringer mode normal (not silent or vibrate), and either no
    // channel or a channel that has a sound. The channel's sound takes priority over the default
    // ringtone.
    if (prefs.callSound && context.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_NORMAL &&
      (channel == null || channel.sound != null)) {
      // If getting or playing the ringtone fails, ringtone stays null instead of throwing.
      ringtone = runCatching {
        RingtoneManager.getRingtone(context, channel?.sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
          ?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            // The looping setter exists only from API 28, so on older versions the ringtone plays
            // once.
            if (Build.VERSION.SDK_INT >= 28) isLooping = true
            play()
          }
      }.getOrNull()
    }
    if (prefs.callVibration && (channel == null || channel.shouldVibrate())) {
      vibrated = true
      AppFeedback.vibrate(context, true)
    }
  }

  fun stop() {
    runCatching { ringtone?.stop() }
    ringtone = null
    // The vibrator is cancelled only if this instance started vibrating, so a stop with no earlier
    // start leaves it untouched.
    if (vibrated) runCatching { context.getSystemService(Vibrator::class.java)?.cancel() }
    vibrated = false
    AppFeedback.ringing = false
  }
}
