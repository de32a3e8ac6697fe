package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppModel(application: Application) : AndroidViewModel(application) {
    private var chat: ChatRepository? = null

    private var token: String? = null

    var epoch = 0L

    private var foregroundJob: Job? = null

    suspend fun foregroundSync(): Unit = coroutineScope {
        val repository = chat ?: return@coroutineScope
        val activeJob = coroutineContext[Job]!!
        foregroundJob = activeJob
        // The epoch is captured once; each write below compares it with the current epoch, so
        // results that arrive after the epoch changes are dropped.
        val epochToken = epoch
        val sessionToken = token
        registerPush()
        // Conflated channels hold at most one pending signal, so a burst of events becomes a
        // single refresh and trySend never suspends the collector.
        val nudges = Channel<Unit>(Channel.CONFLATED)
        val contactRefresh = Channel<Unit>(Channel.CONFLATED)
        val callRefresh = Channel<Unit>(Channel.CONFLATED)
        val realtime = launch {
            ForegroundSyncSignal.events.collect { event ->
                when (event) {
                    SyncEvent.CONTACTS_CHANGED -> contactRefresh.trySend(Unit)
                    SyncEvent.CALLS_CHANGED -> callRefresh.trySend(Unit)
                    else -> nudges.trySend(Unit)
                }
            }
        }
        val calls = launch {
            while (epochToken == epoch) {
                runCatching { api?.call() }
                    .onSuccess { update ->
                        val currentCall = update?.call
                        val calls = mutableMapOf<String, NativeCall>()
                        update?.direct?.forEach { call -> calls[call.id] = call }
                        // The current call is written last, so it replaces a direct entry with the
                        // same id.
                        currentCall?.let { call -> calls[call.id] = call }
                        if (epochToken == epoch) {
                            applyCallScan(calls.values.toList(), currentCall)
                        }
                    }
                try {
                    // A failed fetch is not retried; it waits for the next CALLS_CHANGED signal.
                    // Closing the channel in finally ends this loop.
                    callRefresh.receive()
                } catch (_: ClosedReceiveChannelException) {
                    break
                }
            }
        }
        val contacts = launch {
            while (epochToken == epoch) {
                runCatching { repository.pullContactChanges() }
                    .onSuccess { updated ->
                        if (epochToken != epoch) return@onSuccess
                        state.value = state.value.copy(
                            allContacts = updated,
                            contacts = updated.filterNot { it.blocked },
                            blockedContacts = updated.filter { it.blocked },
                        )
                        quickReachCache.scheduleRefresh(
                            epochToken,
                            sessionToken,
                            updated.map { it.online }
                        )
                    }
                try {
                    contactRefresh.receive()
                } catch (_: ClosedReceiveChannelException) {
                    break
                }
            }
        }
        val configuration = launch { refreshConfigurationWhileIdle(epochToken, false) }
        val mediaRecovery = launch { repository.recoverUploadMedia(epochToken, synchronized = { epochToken == epoch }) }
        var failures = 0
        try {
            while (currentCoroutineContext().isActive && epochToken == epoch) {
                try {
                    val recovered = repository.sync()
                    // Stop here if cancelled while sync was running, before its result is applied.
                    currentCoroutineContext().ensureActive()
                    if (epochToken != epoch) break
                    setMessages(recovered, synced = true)
                    // Resetting the count makes the next retryDelay call start from zero failures.
                    failures = 0
                    state.value = state.value.copy(
                        sessionNotice = "",
                    )
                } catch (error: ApiFailure) {
                    // Log out only if this run still owns the current epoch.
                    if (error.code in expiredSessionCodes && epochToken == epoch) {
                        logout()
                        state.value = state.value.copy(
                            authError = "登录已失效，请重新登录",
                        )
                        break
                    } else {
                        failures++
                        if (epochToken == epoch) {
                            state.value = state.value.copy(
                                sessionNotice = "暂时无法同步，正在重试；本机消息已保留",
                            )
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrow cancellation so the generic Exception branch below does not swallow
                    // it and keep looping.
                    throw error
                } catch (_: Exception) {
                    failures++
                    if (epochToken == epoch) {
                        state.value = state.value.copy(
                            sessionNotice = "连接中断，正在重连；本机消息已保留",
                        )
                    }
                }
                // Wait for a nudge or the retry delay; stop once the nudge channel is closed.
                val delaySeconds = ForegroundSyncSignal.retryDelay(failures)
                // A timeout yields null and the loop retries. A received nudge triggers an
                // immediate resync. A closed channel ends the loop.
                val nudgeIsOpen = withTimeoutOrNull(delaySeconds) {
                    nudges.receiveCatching()
                }
                if (nudgeIsOpen?.isClosed == true) {
                    break
                }
            }
        } finally {
            // Clear the field only if it still points at this run, so a newer foreground sync that
            // has already replaced it keeps its own job.
            if (foregroundJob === activeJob) foregroundJob = null
            realtime.cancel()
            calls.cancel()
            contacts.cancel()
            configuration.cancel()
            mediaRecovery.cancel()
            nudges.close()
            contactRefresh.close()
            callRefresh.close()
        }
    }
}
