package cc.draravan.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.NativeMessage
import io.livekit.android.room.track.RemoteVideoTrack
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext
import livekit.org.webrtc.SurfaceViewRenderer

class AppModel(application: Application) : AndroidViewModel(application) {
  private var callEngine: NativeCall? = null
  private var meeting: NativeMeeting? = null

  fun registerPush() = sessionAction(false) { s, _, _ -> state.value = state.value.copy(pushToken = NativePush.register(getApplication(), s)) }

  fun dial(uid: String) =
    sessionAction { _, _, _ ->
      check(meeting == null) { "请先离开会议，再拨打电话" }
      callEngine?.dial(uid)
    }

  fun answerCall() =
    sessionAction { _, _, _ ->
      check(meeting == null) { "请先离开会议" }
      callEngine?.answer()
    }

  fun endCall() =
    sessionAction(false) { _, _, _ ->
      // Ignore repeated hang-ups while one is still in progress.
      if (state.value.callEnding) return@sessionAction
      state.value = state.value.copy(callEnding = true)
      try {
        callEngine?.hangup()
      } finally {
        // Cleared in finally so a failed hangup does not leave callEnding set and block later
        // hang-ups.
        state.value = state.value.copy(callEnding = false)
      }
    }

  /**
   * State records the mute even when no call engine exists.
   */
  fun muteCall(muted: Boolean) = sessionAction { _, _, _ -> callEngine?.mute(muted); state.value = state.value.copy(muted = muted) }

  fun speakerCall(enabled: Boolean) = sessionAction { _, _, _ -> callEngine?.speaker(enabled); state.value = state.value.copy(speaker = enabled) }


  fun attachMeetingScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) = meeting?.attachScreenShare(renderer, track)

  /**
   * Static, so a renderer can still be detached after meeting is cleared; attach is a no-op then.
   */
  fun detachMeetingScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) = NativeMeeting.detachScreenShare(renderer, track)

  internal fun requireChatNetwork() {
    val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
    val active = manager.activeNetwork
    val capabilities = active?.let { manager.getNetworkCapabilities(it) }
    // Fails both when there is no active network and when it lacks the internet capability.
    check(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
      "网络已断开，请恢复网络后重试。消息草稿已保留。"
    }
  }

  fun send(uid: String, text: String, queued: () -> Unit = {}) {
    // The network check runs before sending, so an offline send fails without touching the
    // repository. afterQueued refreshes the list as soon as the message is queued. The final
    // refresh is skipped if this coroutine was cancelled.
    sessionAction { _, _, repository -> requireFeature("chat"); requireChatNetwork(); try { repository.sendText(uid, text, afterQueued = { setMessages(repository.visible()); queued() }) } finally { if (coroutineContext.isActive) setMessages(repository.visible()) } }
  }

  fun retry(id: String) { sessionAction { _, _, repository -> repository.retryById(id, afterQueued = { setMessages(repository.visible()) }) } }

  fun retry(message: NativeMessage) { sessionAction { _, _, repository -> repository.retryByMessage(message, afterQueued = { setMessages(repository.visible()) }) } }

}
