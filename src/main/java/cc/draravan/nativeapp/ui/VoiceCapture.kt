/*
 * Records microphone audio into a temporary MPEG-4/AAC file in the cache directory and publishes
 * each recording phase through a StateFlow. The public calls start, finish, cancel and close take
 * stateGate, then either read or increment generation and hand the actual work to a single worker
 * thread. Every worker task, scheduled task and info callback checks that generation, so stale
 * work stops publishing or touching the recorder. Hard limits are enforced by MediaRecorder
 * itself, while softer limits let the code stop slightly earlier. finish verifies that the
 * container is fully written before reading its bytes, then reports the result on the main thread.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class VoiceCapture(
  private val context: Context,
  private val maximumDurationMs: Int = 120_000,
  private val maximumFileBytes: Long = 8_388_608L,
  private val proactiveStop: Boolean = true
) {
  /**
   * Duration must lie between 1 s and 120 s and the file cap between 4 KiB and 8 MiB; otherwise
   * require throws IllegalArgumentException.
   */
  init {
    require(1_000 <= maximumDurationMs)
    require(120_000 >= maximumDurationMs)
    require(4_096L <= maximumFileBytes)
    require(8_388_608L >= maximumFileBytes)
  }

  /**
   * One thread serializes all recorder, file and flag changes. It is a daemon, so it does not keep
   * the process alive.
   */
  private val worker = ScheduledThreadPoolExecutor(1) { task ->
    Thread(task, "draravan-chat-recorder-${UUID.randomUUID()}").apply { isDaemon = true }
  }.apply {
    // Cancelled sampling and deadline tasks leave the queue at once. Delayed tasks still queued at
    // shutdown are dropped.
    removeOnCancelPolicy = true
    executeExistingDelayedTasksAfterShutdownPolicy = false
    continueExistingPeriodicTasksAfterShutdownPolicy = false
  }
  private val main = Handler(Looper.getMainLooper())
  private val stateGate = Any()
  private val generation = AtomicLong()
  private val closed = AtomicBoolean()
  private val releaseAfterFinish = AtomicBoolean()
  private val limitNotified = AtomicBoolean()
  private val mutableState = MutableStateFlow(ChatVoiceUiState())
  /**
   * Stops up to 500 ms early. At 120_000 the soft limit is 120_000 - 500 = 119_500; at 1_000 it is
   * 1_000 - min(500, 250) = 750.
   */
  private val softDurationMs = maximumDurationMs - minOf(500, maximumDurationMs / 4)
  /**
   * At 8_388_608 the margin is 32 KiB, giving 8_355_840; at 4_096 the margin is 4_096 / 4 = 1_024,
   * giving 3_072.
   */
  private val softFileBytes = maximumFileBytes - minOf(32 * 1024L, maximumFileBytes / 4)
  val state: StateFlow<ChatVoiceUiState> = mutableState

  /**
   * These fields are read and written only from worker tasks.
   */
  private var recorder: MediaRecorder? = null
  private var file: File? = null
  private var started = 0L
  private var sampling: ScheduledFuture<*>? = null
  private var deadline: ScheduledFuture<*>? = null
  private var stopped = false
  private var frozenDuration = 0L
  private var fileVerified = false

  fun start() {
    val value = synchronized(stateGate) {
      check(!closed.get()) { "聊天已关闭" }
      // A second start while active is ignored. A new generation invalidates any earlier session's
      // pending work.
      if (state.value.active) return
      generation.incrementAndGet().also {
        mutableState.value = ChatVoiceUiState(phase = ChatVoicePhase.Preparing)
      }
    }
    worker.execute {
      // Clears any recorder or file left by a previous session before starting a new one.
      release()
      if (!current(value)) return@execute
      try {
        fun proactiveLimit(): Boolean {
          return proactiveStop && (elapsed() >= softDurationMs || (file?.length() ?: 0L) >= softFileBytes)
        }

        fun reachLimit(alreadyStopped: Boolean = false) {
          // The deadline, the sampler and the info listener can all trigger this; only the first
          // call for a live, unstopped, non-finishing session acts.
          if (!current(value) || stopped || state.value.phase == ChatVoicePhase.Finishing) return@reachLimit
          publish(value, ChatVoiceUiState(phase = ChatVoicePhase.Limiting, durationMs = elapsed()), ChatVoicePhase.Recording)
          try {
            // Skips stop() when the recorder has already ended itself at a hard limit.
            stopAndKeep(value, alreadyStopped || limitNotified.get())
            publish(value, ChatVoiceUiState(phase = ChatVoicePhase.Limited, durationMs = frozenDuration), ChatVoicePhase.Limiting)
          } catch (error: Exception) {
            // The file was kept, so the Limited state is still published, but it carries a failure
            // message.
            if (current(value)) {
              publish(value, ChatVoiceUiState(phase = ChatVoicePhase.Limited, durationMs = frozenDuration, failure = "录音封装尚未确认，请稍后重试发送或取消"), ChatVoicePhase.Limiting)
            }
          }
        }
        // Per-session flags are reset here because release() only resets some of them when it
        // deletes the file.
        limitNotified.set(false)
        stopped = false
        frozenDuration = 0L
        fileVerified = false
        val voice = File.createTempFile("voice-", ".m4a", context.cacheDir)
        file = voice
        // API 31 and later use the Context constructor; older versions use the deprecated
        // no-argument one.
        val capture = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        recorder = capture
        capture.setAudioSource(MediaRecorder.AudioSource.MIC)
        capture.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        capture.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        capture.setAudioSamplingRate(44_100)
        capture.setAudioEncodingBitRate(96_000)
        capture.setMaxDuration(maximumDurationMs)
        capture.setMaxFileSize(maximumFileBytes)
        // The recorder stops itself once a hard limit is hit; only the bookkeeping is left to do.
        capture.setOnInfoListener { _, what, _ ->
          if (current(value) && what in setOf(
              MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
              MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
            )
          ) {
            // execute throws RejectedExecutionException once close has shut the worker down, which
            // runCatching absorbs.
            limitNotified.set(true)
            runCatching { worker.execute { reachLimit(alreadyStopped = true) } }
          }
        }
        capture.setOutputFile(voice.absolutePath)
        capture.prepare()
        // A cancel or close during prepare makes this session stale, so it releases immediately
        // instead of recording.
        if (!current(value)) {
          release()
          return@execute
        }
        capture.start()
        // Taken after start() so that elapsed() measures actual capture time.
        started = SystemClock.elapsedRealtime()
        if (!current(value)) {
          release()
          return@execute
        }
        // getMaxAmplitude reports the peak since the previous call, so this call resets it and the
        // first sample covers only recording time.
        capture.maxAmplitude
        publish(value, ChatVoiceUiState(phase = ChatVoicePhase.Recording), ChatVoicePhase.Preparing)
        if (proactiveStop) {
          // Backstop that stops at the soft duration even if a sampling tick is late.
          deadline = worker.schedule({ reachLimit(alreadyStopped = false) }, softDurationMs.toLong(), TimeUnit.MILLISECONDS)
        }
        // Runs every 120 ms: it stops at a soft limit, otherwise it publishes elapsed time and
        // input level.
        sampling = worker.scheduleWithFixedDelay({
          if (!current(value) || !state.value.recording) return@scheduleWithFixedDelay
          try {
            if (proactiveLimit()) {
              reachLimit(alreadyStopped = false)
              return@scheduleWithFixedDelay
            }
            publish(value, ChatVoiceUiState(
              phase = ChatVoicePhase.Recording,
              durationMs = elapsed(),
              inputLevel = ChatVoiceFeedbackPolicy.inputLevel(capture.maxAmplitude)
            ), ChatVoicePhase.Recording)
          } catch (error: Exception) {
            // A recorder error close to a limit is treated as the limit being reached and the file
            // is kept; any other error discards the recording.
            if (nearLimit()) {
              reachLimit(alreadyStopped = true)
            } else {
              release()
              publish(value, ChatVoiceUiState(failure = error.message ?: "麦克风状态已失效，请重试"))
            }
          }
        }, 120L, 120L, TimeUnit.MILLISECONDS)
      } catch (error: Exception) {
        release()
        publish(value, ChatVoiceUiState(failure = error.message ?: "无法开始录音"))
      }
    }
  }

  fun finish(completed: (Result<Pair<ByteArray, Long>>) -> Unit) {
    val value = synchronized(stateGate) {
      // Runs only when the state allows finishing. It keeps the current generation rather than
      // incrementing it, so its own worker task stays valid.
      if (!state.value.canFinish || closed.get()) return
      generation.get().also {
        mutableState.value = state.value.copy(phase = ChatVoicePhase.Finishing)
      }
    }
    worker.execute {
      if (!current(value)) return@execute
      // Evaluated before stopping; it decides whether the file survives a failed finish.
      val limitReached = stopped || nearLimit()
      val result = runCatching {
        val duration = elapsed()
        // If not yet stopped, stop and verify now; if stopped at a limit but not yet verified,
        // only verify.
        if (!stopped) stopAndKeep(value, limitNotified.get())
        else if (!fileVerified) {
          frozenDuration = awaitFinalizedAudio(value)
          fileVerified = true
        }
        // For example, 550 ms of elapsed time fails, and so does a verified duration of zero.
        check(duration >= 600 && frozenDuration > 0L) { "录音太短，请重试" }
        (file?.readBytes() ?: error("录音为空")) to frozenDuration
      }.onFailure {
        // At a limit the file is kept so the Limited state can be finished again. Success deletes
        // it, because its bytes were already read.
        if (limitReached) release(keepFile = true) else release()
      }.onSuccess { release() }
      // cancel and close clear main callbacks under the same lock, so a posted callback is either
      // removed or sees a changed generation.
      synchronized(stateGate) {
        if (!current(value)) return@execute
        main.post {
          if (!current(value)) return@post
          publish(value, when {
            result.isFailure && limitReached -> ChatVoiceUiState(phase = ChatVoicePhase.Limited, durationMs = frozenDuration)
            else -> ChatVoiceUiState()
          })
          try {
            completed(result)
          } finally {
            // Performs a close that closeAfterPendingFinish deferred until the callback had run.
            if (releaseAfterFinish.get()) close()
          }
        }
      }
    }
  }

  fun cancel() {
    synchronized(stateGate) {
      if (closed.get()) return
      // Incrementing the generation stops every in-flight worker task and callback; the queued
      // release then deletes the file.
      generation.incrementAndGet()
      mutableState.value = ChatVoiceUiState()
      main.removeCallbacksAndMessages(null)
    }
    worker.execute { release() }
  }

  fun closeAfterPendingFinish() {
    // Lets a running finish deliver its result before closing; otherwise closes now.
    if (state.value.phase == ChatVoicePhase.Finishing && !closed.get()) releaseAfterFinish.set(true) else close()
  }

  fun close() {
    synchronized(stateGate) {
      // compareAndSet makes repeated close calls no-ops.
      if (!closed.compareAndSet(false, true)) return
      generation.incrementAndGet()
      mutableState.value = ChatVoiceUiState()
      main.removeCallbacksAndMessages(null)
    }
    worker.execute {
      release()
      // Shuts down from inside the worker so the release above runs first.
      worker.shutdown()
    }
  }

  private fun current(value: Long) = !closed.get() && generation.get() == value

  private fun publish(value: Long, next: ChatVoiceUiState, required: ChatVoicePhase? = null) {
    synchronized(stateGate) {
      // The required phase stops stale transitions, for example a late sampling tick overwriting
      // Limiting.
      if (current(value) && (required == null || mutableState.value.phase == required)) mutableState.value = next
    }
  }

  private fun elapsed() = ChatVoiceFeedbackPolicy.duration(started, SystemClock.elapsedRealtime())

  // True once the recorder reported a hard limit or the soft duration/size margin is used up.
  private fun nearLimit() =
    limitNotified.get() || elapsed() >= softDurationMs || (file?.length() ?: 0L) >= softFileBytes

  /**
   * Stops the recorder unless it has already stopped, records a provisional duration, frees the
   * recorder but keeps the file, then replaces the duration with the one measured from the file.
   */
  private fun stopAndKeep(value: Long, alreadyStopped: Boolean) {
    sampling?.cancel(false)
    deadline?.cancel(false)
    if (!stopped && !alreadyStopped) {
      try {
        val capture = checkNotNull(recorder) { "录音尚未开始" }
        capture.stop()
      } catch (error: Exception) {
        // A stop() failure near a limit usually means the recorder already ended itself, so it is
        // ignored.
        if (!nearLimit()) throw error
      }
    }
    stopped = true
    // For example, 120_300 ms elapsed is clamped to 120_000.
    frozenDuration = elapsed().coerceAtMost(maximumDurationMs.toLong())
    release(keepFile = true)
    frozenDuration = awaitFinalizedAudio(value)
    fileVerified = true
  }

  // Probes the file until two consecutive reads agree on size, duration and last sample time.
  private fun awaitFinalizedAudio(value: Long): Long {
    // Polls every 100 ms for at most about 3 s. A failed probe yields null, which never counts as
    // a match.
    val deadline = SystemClock.elapsedRealtime() + 3_000
    var previous: Triple<Long, Long, Long>? = null
    while (current(value)) {
      val current = runCatching {
        val voice = checkNotNull(file) { "录音文件不存在" }
        val extractor = MediaExtractor()
        try {
          extractor.setDataSource(voice.absolutePath)
          val track = (0 until extractor.trackCount).firstOrNull { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
          } ?: error("录音没有有效音轨")
          val duration = extractor.getTrackFormat(track).getLong(MediaFormat.KEY_DURATION)
          check(duration > 0)
          extractor.selectTrack(track)
          // Seeks to the last sync sample before the end and reads it, which shows that the file's
          // tail is readable.
          extractor.seekTo(duration, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
          check(extractor.sampleTime >= 0 && extractor.readSampleData(ByteBuffer.allocate(65_536), 0) > 0)
          Triple(voice.length(), duration, extractor.sampleTime)
        } finally {
          extractor.release()
        }
      }.getOrNull()
      // KEY_DURATION is in microseconds; for example, 5_432_100 becomes 5_432 ms.
      if (current != null && current == previous) return current.second / 1_000
      previous = current
      Thread.sleep(100)
      check(SystemClock.elapsedRealtime() < deadline) { "录音封装尚未完成" }
    }
    // Reached only when a cancel or close changed the generation during polling.
    error("录音已取消")
  }

  private fun release(keepFile: Boolean = false) {
    sampling?.cancel(false)
    sampling = null
    deadline?.cancel(false)
    deadline = null
    // Errors from a recorder in an unexpected state are swallowed so cleanup always finishes.
    runCatching { recorder?.setOnInfoListener(null) }
    runCatching { recorder?.release() }
    recorder = null
    // Without keepFile the recording is deleted and all verification flags are reset.
    if (!keepFile) {
      file?.delete()
      file = null
      stopped = false
      frozenDuration = 0L
      fileVerified = false
    }
  }
}
