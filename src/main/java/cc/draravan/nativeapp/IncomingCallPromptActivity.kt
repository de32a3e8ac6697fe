/*
 * Shows a full-screen incoming-call prompt over the lock screen, which stays open only while
 * IncomingCallNotifications.verifiedRecord accepts the launching intent. That check runs in
 * onCreate, then once a second from a main-looper runnable, and again just before answering. A
 * null result finishes the activity. Declining broadcasts the intent's callNonce to
 * DeclineCallReceiver. Answering first dismisses the keyguard if it is locked, then passes the
 * same nonce to MainActivity with an answer action. onDestroy removes the runnable, which stops it
 * from rescheduling itself.
 */
package cc.draravan.nativeapp

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class IncomingCallPromptActivity : ComponentActivity() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Re-posts itself every 1000 ms while the record still verifies, so the prompt closes within
   * about a second once the call stops verifying.
   */
  private val check = object : Runnable {
    override fun run() {
      // runCatching makes a thrown exception count the same as a null record, and either one
      // closes the prompt.
      if (runCatching { IncomingCallNotifications.verifiedRecord(this@IncomingCallPromptActivity, intent) }.getOrNull() == null) finish()
      else handler.postDelayed(this, 1000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (runCatching { IncomingCallNotifications.verifiedRecord(this, intent) }.getOrNull() == null) {
      finish()
      return
    }
    // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions get the same effect
    // through the deprecated window flags.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    setContent {
      MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
          Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Text("DRARAVAN 语音来电", style = MaterialTheme.typography.headlineMedium)
            Text("端到端加密 · 解锁后接听")
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
              // Decline forwards the launching intent's callNonce, which may be null, and closes
              // at once without waiting for the receiver.
              OutlinedButton(onClick = {
                sendBroadcast(Intent(this@IncomingCallPromptActivity, DeclineCallReceiver::class.java).putExtra("callNonce", intent.getStringExtra("callNonce")))
                finish()
              }) { Text("拒绝") }
              Button(onClick = ::unlockAndAnswer) { Text("接听") }
            }
          }
        }
      }
    }
    // The first periodic check runs on a later main-loop pass, after onCreate has returned.
    handler.post(check)
  }

  private fun unlockAndAnswer() {
    val keyguard = getSystemService(KeyguardManager::class.java)
    // Only success is handled, so if the unlock is cancelled or fails, the prompt simply stays
    // open.
    if (keyguard.isKeyguardLocked) keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
      override fun onDismissSucceeded() = openAnswer()
    }) else openAnswer()
  }

  private fun openAnswer() {
    // Verified again here because the call may have ended while the user was unlocking.
    if (IncomingCallNotifications.verifiedRecord(this, intent) == null) return finish()
    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward and
    // gets the extras through onNewIntent, instead of a new instance being stacked.
    startActivity(Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("type", "incoming_call")
      .putExtra("callAction", "answer")
      .putExtra("callNonce", intent.getStringExtra("callNonce")))
    finish()
  }

  override fun onDestroy() {
    // Without this, the pending runnable would keep re-posting itself after the activity is gone.
    handler.removeCallbacks(check)
    super.onDestroy()
  }
}
