/*
 * Runs one speech-recognition request at a time and hands back its text as a suspend result.
 * listen() creates a fresh platform recognizer and stores it, with the waiting continuation, in
 * two shared fields. Every exit path (result, error, start failure, cancellation, stop) clears
 * those fields only while they still point at its own recognizer. Calls are expected on the main
 * looper, and a new listen() or stop() cancels whichever request is still waiting.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class InteractiveSpeech(private val context: Context) {
    private var recognizer: SpeechRecognizer? = null
    /**
     * Continuation of the current listen(); stop() cancels it, so a superseded caller gets a
     * cancellation instead of hanging.
     */
    private var pending: CancellableContinuation<String>? = null

    /**
     * Returns the top transcription, or an empty string on no match, on speech timeout, or when
     * 20_000 ms pass with no result; other failures throw IllegalStateException with a user-facing
     * message.
     */
    suspend fun listen(): String = withTimeoutOrNull(20_000) {
        suspendCancellableCoroutine { continuation ->
            check(Looper.myLooper() == Looper.getMainLooper())
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                continuation.resumeWithException(IllegalStateException("本设备没有可用的语音识别服务"))
                return@suspendCancellableCoroutine
            }
            // Tears down any earlier request first and cancels its caller, before this one takes
            // over the shared fields.
            stop()
            pending = continuation
            val speech = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = speech
            speech.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onResults(results: Bundle?) {
                    val text = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        .orEmpty()
                    // Only the request that still owns the fields clears them, so a late callback
                    // cannot wipe out a newer listen().
                    if (recognizer === speech) {
                        pending = null
                        recognizer = null
                        speech.destroy()
                    }
                    // Timeout or stop() may already have cancelled the continuation, and resuming
                    // it a second time would throw.
                    if (continuation.isActive) continuation.resume(text)
                }

                override fun onError(error: Int) {
                    if (recognizer === speech) {
                        pending = null
                        recognizer = null
                        speech.destroy()
                    }
                    if (!continuation.isActive) return
                    when (error) {
                        // No match and silence count as an empty answer rather than an error.
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> continuation.resume("")
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                            continuation.resumeWithException(IllegalStateException("请允许麦克风权限"))
                        }
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                            continuation.resumeWithException(IllegalStateException("语音识别网络中断，请重试"))
                        }
                        else -> continuation.resumeWithException(IllegalStateException("语音识别暂不可用，请重试"))
                    }
                }
            })
            // Timeout or caller cancellation can arrive off the main thread, so cleanup is posted
            // to the main looper; stop() nulls recognizer before cancelling, so this check then
            // fails and stop() does not run twice.
            continuation.invokeOnCancellation { Handler(Looper.getMainLooper()).post { if (recognizer === speech) stop() } }
            try {
                // Asks for at most one result and no partial results, which matches the single
                // firstOrNull read in onResults.
                speech.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
            } catch (error: Exception) {
                if (recognizer === speech) {
                    pending = null
                    recognizer = null
                    speech.destroy()
                }
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }.orEmpty()

    fun stop() {
        val speech = recognizer
        recognizer = null
        val waiting = pending
        pending = null
        // The fields are already cleared at this point, so the cancellation handler that
        // waiting.cancel() triggers sees no matching recognizer.
        speech?.cancel()
        speech?.destroy()
        waiting?.cancel()
    }
}
