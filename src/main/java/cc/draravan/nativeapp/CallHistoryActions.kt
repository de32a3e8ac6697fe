/*
 * Loads the signed-in account's call history through CallRepository and stores it in the app
 * state.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.CallHistoryEntry
import cc.draravan.nativeapp.domain.CallRepository
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

internal fun AppModel.refreshCallHistory() {
    sessionAction(false) { sessionToken, signedIn, _ ->
        try {
            val client = CallRepository(api, sessionToken)
            // The projected list is stored only if the account is unchanged after the request. A
            // failure only sets callHistoryFailed and keeps the earlier entries. Cancellation is
            // rethrown rather than being marked as a failure.
            val data = CallHistoryEntry.project(client.list(200))
            coroutineContext.ensureActive()
            // Drop the result if the signed-in account changed meanwhile.
            val account = state.value.account
            if (account?.optString("id") == signedIn.optString("id")) {
                state.value = state.value.copy(
                    callHistory = data,
                    callHistoryLoaded = true,
                    callHistoryFailed = false
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            state.value = state.value.copy(callHistoryFailed = true)
        }
    }
}
