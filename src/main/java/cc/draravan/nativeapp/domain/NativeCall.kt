/*
 * Runs one native voice call at a time: it finds a ringing incoming call or dials out, answers,
 * polls the server, joins the media meeting and hangs up. A Mutex serializes the steps that change
 * the shared fields (current, grant, room, connected), and ensureOpen stops a step once the call
 * is closed or replaced. Each change to the current call is reported through update, together with
 * the connected flag. finish clears all of this state, releases ringing, tones, room and audio
 * session, and reports null.
 */
package cc.draravan.nativeapp.domain

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import cc.draravan.nativeapp.AudioSessionService
import cc.draravan.nativeapp.IncomingCallNotifications
import cc.draravan.nativeapp.IncomingRinger
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * update receives the shown call, or null after finish, plus whether media is connected; failed
 * receives a user-facing message when polling gives up.
 */
class NativeCall(
  private val context: Context,
  private val api: DraravanApi,
  private val token: String,
  private val name: String,
  private val scope: CoroutineScope,
  private val update: (JSONObject?, Boolean) -> Unit,
  private val failed: (String) -> Unit,
) {
  internal val service = CallRepository(api, token)
  private val ringer = IncomingRinger(context)
  private val lock = Mutex()
  /**
   * Non-null means a call is in progress, and discover and dial refuse to start a second one while
   * it is set.
   */
  private var current: JSONObject? = null
  /**
   * Access object holding meetingId and inviteToken; connect needs it, and an incoming call past
   * ringing without it is finished.
   */
  private var grant: JSONObject? = null
  private var room: NativeMeeting? = null
  private var worker: Job? = null
  /**
   * Set by hangup before it waits for the lock, so dial, connect and the poller stop early;
   * discover and dial reset it.
   */
  private var ending = false
  private var connected = false
  private var closed = false
  /**
   * Handle from AudioSessionService.begin, handed back to end in finish.
   */
  private var audioOwner: String? = null
  private var tone: ToneGenerator? = null
  private var tones: Job? = null

  private fun show(call: JSONObject) {
    current = call
    update(call, connected)
  }

  // Aborts the caller once this call was closed or another call took over.
  private suspend fun ensureOpen(id: String? = null) {
    currentCoroutineContext().ensureActive()
    if (closed || (id != null && current?.let { str(it, "id") } != id)) throw CancellationException("Call owner changed")
  }

  private fun isRingingIncoming(call: JSONObject): Boolean {
    val now = System.currentTimeMillis()
    // The hint is built for this call's own id with the longest lifetime, so the result depends on
    // the call's fields at this moment.
    return IncomingCallHint(str(call, "id"), now + IncomingCallHint.MAX_HINT_LIFETIME_MS).matches(call, now)
  }

  suspend fun discover() {
    // tryLock makes discovery skip rather than wait while another step holds the lock.
    if (closed || current != null || AudioSessionService.hasActiveSession() || !IncomingCallNotifications.foreground || !lock.tryLock()) return
    try {
      val call = service.list().firstOrNull { isRingingIncoming(it) } ?: return
      // Fetches the call again by id and checks it again before it is shown.
      ensureOpen(); val observed = service.get(str(call, "id")); ensureOpen()
      if (str(observed, "id") != str(call, "id") || !isRingingIncoming(observed)) return
      if (!IncomingCallNotifications.foreground || AudioSessionService.hasActiveSession()) return
      ending = false; show(observed); IncomingCallNotifications.clear(context, str(observed, "id")); ringer.start(); watch()
      scope.launch {
        try {
          // The acknowledgement runs after discover has released the lock, and its result is
          // applied only to the same call. It is also applied only if its revision is not older;
          // for example, revision 3 against a current revision 4 is ignored.
          val acked = withTimeout(7_000) { DiscoveredCallAcknowledgement(this@NativeCall, observed)() }; lock.withLock {
            ensureOpen(str(observed, "id")); val now = current
            if (now == null || str(acked, "id") != str(now, "id") || acked.optInt("revision") < now.optInt("revision")) return@withLock
            // The call ends if its state left the active set, or if it moved past ringing without
            // a grant on this device.
            if (!CallRepository.active.contains(str(acked, "state")) || (str(acked, "state") != "ringing" && grant == null)) finish() else show(acked)
          }
        } catch (error: TimeoutCancellationException) {
          // A missing acknowledgement leaves the ringing call as it is.
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // Acknowledgement failures are ignored; the watcher keeps polling.
        }
      }
    } catch (error: Exception) { finish(); throw error } finally { lock.unlock() }
  }

  suspend fun dial(uid: String) {
    if (closed || current != null) throw IllegalStateException("已有通话正在进行")
    // Waits for a background poll that holds the lock, then checks again for a call it found.
    lock.lock()
    if (closed || current != null) { lock.unlock(); throw IllegalStateException("已有通话正在进行") }
    try {
      ending = false
      // The audio session's callback hangs up the call.
      audioOwner = AudioSessionService.begin(context, true) { scope.launch { hangup() } }
      // The room must report end-to-end encryption before any invite is sent.
      val credentials = MeetingCredentials.create(); val dialing = service.room(credentials, "", name, true); ensureOpen(); if (!dialing.optBoolean("endToEndEncryptionRequired")) throw IllegalStateException("通话加密未就绪")
      val invite = service.invite(credentials, dialing); ensureOpen(); val clientCallId = uuid()
      // If create fails, the call is looked up by the locally generated clientCallId among
      // outgoing calls.
      val response = try { service.create(uid, credentials, invite, clientCallId) } catch (error: Exception) {
        if (error is CancellationException) throw error
        // The call may have been created even though the response was lost.
        service.list().firstOrNull { str(it, "clientCallId") == clientCallId && str(it, "direction") == "outgoing" }
          ?.let { obj("call" to it, "access" to obj("meetingId" to credentials.meetingId, "inviteToken" to invite)) }
          ?: throw error
      }
      ensureOpen()
      grant = map(response, "access"); show(map(response, "call")); if (current?.let { str(it, "state") } !in CallRepository.active) { finish(); throw IllegalStateException("通话已结束，请重新拨打") }
      // If hangup started while create was in flight, no tones or poller start; hangup's finish
      // does the cleanup.
      if (ending) return
      tone = try { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60) } catch (error: Throwable) { null }
      tones = scope.launch {
        // Plays a 1-second tone every 4 seconds while the current call is ringing, and exits once
        // current becomes null.
        while (isActive && str(current ?: return@launch, "state") == "ringing") {
          tone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000); delay(4_000)
        }
      }
      watch()
    } catch (error: Exception) { finish(); throw error } finally { lock.unlock() }
  }

  private fun stopRing() { tones?.cancel(); tones = null; ringer.stop(); tone?.release(); tone = null }

  // Polls the call every two seconds; failures inside the lock count as misses, four in a row end the call.
  private fun watch() {
    // Only one poller runs at a time; a new watch cancels the old one.
    worker?.cancel(); worker = scope.launch {
      var missed = 0; var lastBeat = 0L; var retryAt = 0L
      while (isActive && current != null && !closed) {
        delay(2_000)
        val id = current?.let { str(it, "id") } ?: return@launch
        // The fetch runs outside the lock so a slow request does not block answer or hangup. If
        // the lock is busy, the tick is skipped without counting a miss.
        val observation = runCatching { service.get(id) }
        currentCoroutineContext().ensureActive()
        if (!lock.tryLock()) continue
        try {
          // The observation is dropped if another call took over or hangup has begun.
          val beforeLock = current ?: return@launch; if (str(beforeLock, "id") != id || ending) continue
          val observed = observation.getOrThrow(); ensureOpen(str(beforeLock, "id")); if (str(observed, "id") != str(beforeLock, "id")) throw IllegalStateException("通话响应不匹配")
          if (observed.optInt("revision") < beforeLock.optInt("revision")) continue
          show(observed); if (str(observed, "state") !in CallRepository.active) { finish(); return@launch }
          if (str(observed, "state") == "ringing") {
            // An incoming call that no longer matches as ringing is ended.
            if (str(observed, "direction") == "incoming" && !isRingingIncoming(observed)) { finish(); return@launch }
            missed = 0; continue
          }
          stopRing(); if (str(observed, "direction") == "incoming" && grant == null) { finish(); return@launch }
          // Only a device holding a grant joins the meeting, and it does so once.
          if (!connected && grant != null) connect()
          if (!connected) { missed = 0; continue }
          room?.refresh(); ensureOpen(str(beforeLock, "id"))
          if (room?.state?.value?.ended == true) { finish(); return@launch }
          val now = SystemClock.elapsedRealtime()
          // Media that stays disconnected for 20 seconds counts as a failure.
          if (room?.state?.value?.connected == true) retryAt = 0L else { if (retryAt == 0L) retryAt = now; if (now - retryAt >= 20_000) throw IllegalStateException("音频重连超时") }
          // The 2-second tick means a heartbeat goes out at most about every fourth tick.
          if (now - lastBeat >= 8_000) { service.heartbeat(str(observed, "id")); ensureOpen(str(beforeLock, "id")); lastBeat = now }
          missed = 0
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // Four misses in a row take at least about 8 seconds of ticks.
          if (++missed >= 4) { failed("通话连接中断，请重新拨打"); finish(); return@launch }
        } finally { lock.unlock() }
      }
    }
  }

  private suspend fun connect() {
    // The grant's meetingId gives the credentials, and its inviteToken gives the room.
    val id = current?.let { str(it, "id") } ?: throw IllegalStateException("通话已结束"); if (ending) return; ensureOpen(id); val meeting = grant ?: throw IllegalStateException("本设备未取得接听授权")
    val credentials = MeetingCredentials.parse(str(meeting, "meetingId"))
    val livekit = service.room(credentials, str(meeting, "inviteToken"), name, false); ensureOpen(id); val next = NativeMeeting(context, api, token)
    try {
      // After each suspending step, a hangup that started in the meantime closes the new meeting
      // instead of keeping it.
      next.connect(credentials, livekit); if (ending) { next.close(); return }; ensureOpen(id); next.microphone(true); if (ending) { next.close(); return }; ensureOpen(id)
      next.preferPrivateAudioRoute(); room = next; connected = true
      // The connect transition is sent only after the room is stored. On any failure the catch
      // closes the meeting and clears room and connected.
      val call = map(service.transition(current ?: throw IllegalStateException("通话已结束"), "connect"), "call"); ensureOpen(id)
      if (str(call, "id") != id) throw IllegalStateException("通话响应不匹配")
      show(call)
    }
    catch (error: Exception) { next.close(); room = null; connected = false; throw error }
  }

  suspend fun answer() {
    // The id is read before locking and checked again after, because a poll may have replaced or
    // ended the call.
    if (closed) return; val before = current ?: return; val id = str(before, "id") ?: return
    lock.lock()
    try {
      val invitation = current ?: return
      if (closed || ending || str(invitation, "id") != id || str(invitation, "state") != "ringing") return
      if (str(invitation, "direction") != "incoming" || str(invitation, "state") != "ringing") throw IllegalStateException("Check failed.")
      audioOwner = AudioSessionService.begin(context, true) { scope.launch { hangup() } }
      // A response without access means this device may not join, so the call is finished.
      val response = service.answer(invitation); ensureOpen(str(invitation, "id")); if (str(map(response, "call"), "id") != str(invitation, "id")) throw IllegalStateException("通话响应不匹配"); grant = response.optJSONObject("access") ?: throw IllegalStateException("本次来电已由其他设备处理")
      stopRing(); IncomingCallNotifications.clear(context, str(invitation, "id")); show(map(response, "call")); if (!ending) connect()
    } catch (error: Exception) { finish(); throw error } finally { lock.unlock() }
  }
  suspend fun hangup() {
    // State is cleared before waiting for the lock, so the poller and connect see ending at once.
    val target = current; ending = true; worker?.cancel(); worker = null; stopRing(); room?.close(); room = null; connected = false; current?.let { update(it, false) }
    lock.lock()
    // If a locked step cleared current meanwhile, the call snapshotted on entry is terminated;
    // finish runs even if terminate fails.
    try { (current ?: target)?.let { service.terminate(it) } } finally { finish(); lock.unlock() }
  }
  /**
   * The microphone is enabled as the inverse of muted; this does nothing without a room.
   */
  suspend fun mute(muted: Boolean) { val livekit = room ?: return; livekit.microphone(!muted) }
  fun speaker(enabled: Boolean) { room?.speaker(enabled) }
  /**
   * The notification is cleared while current still holds the id, before current is nulled.
   */
  private fun finish() { worker?.cancel(); worker = null; current?.let { str(it, "id")?.let { callId -> IncomingCallNotifications.clear(context, callId) } }; stopRing(); room?.close(); room = null; connected = false; grant = null; current = null; AudioSessionService.end(context, audioOwner); audioOwner = null; update(null, false) }
  /**
   * Setting closed makes every pending ensureOpen throw and stops later discover and dial calls.
   */
  fun close() { closed = true; worker?.cancel(); finish() }
}
