/*
 * Hosts the Compose UI and turns launch and new intents into screen state and calls on the shared
 * AppModel. onCreate and onNewIntent read the same extras, so a deep link, chat notification, call
 * notification or active-audio tap is handled the same way on cold start and when the activity is
 * already running. While resumed, a coroutine reruns model.foregroundSync for each new session
 * generation. onResume and onPause mark the app as foreground for IncomingCallNotifications
 * between those two calls.
 */
package cc.draravan.nativeapp

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import cc.draravan.nativeapp.ui.DraravanApp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal val model: AppModel by viewModels()
    internal val updates: AppUpdates by viewModels()
    /**
     * Held as Compose state so DraravanApp recomposes when onNewIntent replaces it; an intent
     * without data gives an empty string.
     */
    private var incomingLink by mutableStateOf("")
    private var incomingNotification by mutableStateOf<ChatNotificationTarget?>(null)

    /**
     * Returns null unless the type extra is chat_message; a missing or non-numeric serverSeq
     * becomes 0, and delivery is stamped at parse time, so the target is kept only if valid
     * accepts it.
     */
    private fun notificationTarget(intent: Intent?): ChatNotificationTarget? {
        if (intent == null || intent.getStringExtra("type") != "chat_message") return null
        val target = ChatNotificationTarget(
            messageId = intent.getStringExtra("messageId").orEmpty(),
            serverSeq = intent.getStringExtra("serverSeq")?.toLongOrNull() ?: 0,
            delivery = SystemClock.elapsedRealtimeNanos()
        )
        return target.takeIf(ChatNotificationTarget::valid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_Draravan)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When animator durations are disabled the splash is removed at once; otherwise the
            // icon grows from 0.96 to 1.02 while the splash fades over 220 ms and is removed when
            // the fade ends.
            splashScreen.setOnExitAnimationListener { splash ->
                if (!ValueAnimator.areAnimatorsEnabled()) {
                    splash.remove()
                    return@setOnExitAnimationListener
                }
                splash.iconView?.apply {
                    scaleX = 0.96f
                    scaleY = 0.96f
                    animate().scaleX(1.02f).scaleY(1.02f).setDuration(220).start()
                }
                splash.animate().alpha(0f).setDuration(220).withEndAction {
                    splash.remove()
                }.start()
            }
        }
        enableEdgeToEdge()
        incomingLink = intent?.dataString.orEmpty()
        incomingNotification = notificationTarget(intent)
        IncomingCallNotifications.handleNavigation(this, intent)
        if (intent?.getStringExtra("type") == "active_audio") {
            model.openActiveAudio(intent?.getStringExtra("audioOwner"))
        }
        // The foreground loops run while the activity is resumed, anew for each installed session.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // distinctUntilChanged keeps other state changes from restarting the sync, and
                // collectLatest cancels a running foregroundSync before starting one for the new
                // generation.
                model.state.map { it.sessionGeneration }.distinctUntilChanged().collectLatest { model.foregroundSync() }
            }
        }
        setContent {
            val state by model.state.collectAsState()
            DraravanApp(model, incomingLink, incomingNotification)
            // The dialog is told audio is active during a call or while a meeting is connected or
            // reconnecting.
            AppUpdateDialog(updates, this, audioActive = state.call != null || state.meeting.connected || state.meeting.reconnecting)
            LaunchedEffect(Unit) {
                // Skip the current value and react only to later update requests.
                AppUpdateRequests.sequence.drop(1).collect {
                    updates.check(manual = true)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent so later reads of intent see this one.
        setIntent(intent)
        incomingLink = intent.dataString.orEmpty()
        incomingNotification = notificationTarget(intent)
        IncomingCallNotifications.handleNavigation(this, intent)
        if (intent.getStringExtra("type") == "active_audio") {
            model.openActiveAudio(intent.getStringExtra("audioOwner"))
        }
    }

    override fun onResume() {
        super.onResume()
        IncomingCallNotifications.setForeground(true)
        updates.resumed(this)
        // Asks for a foreground sync on every resume, besides the generation-driven loop.
        ForegroundSyncSignal.request()
    }

    override fun onPause() {
        // Cleared before super.onPause so the flag is true only between resume and pause.
        IncomingCallNotifications.setForeground(false)
        super.onPause()
    }

}
