/*
 * AppListProjection pairs the contact and conversation indexes with the account they were built
 * for. listProjections maps each AppState to AppListInputs and drops consecutive equal inputs.
 * mapLatest then builds on a background dispatcher, so a newer state cancels a build still in
 * progress. forAccount keeps one account's lists from being shown under another account.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ContactListIndex
import cc.draravan.nativeapp.domain.ConversationListIndex
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

data class AppListProjection(
    val accountId: String,
    val contacts: ContactListIndex,
    val conversations: ConversationListIndex,
) {
    /**
     * For example, a projection built for "a1" and asked for "a2" returns an empty projection
     * tagged "a2", and a blank id returns the shared signed-out value.
     */
    fun forAccount(currentAccountId: String): AppListProjection = when {
        currentAccountId.isBlank() || currentAccountId != accountId -> empty(currentAccountId)
        else -> this
    }

    companion object {
        /**
         * The empty indexes are built once and shared by every empty projection.
         */
        private val emptyContacts = ContactListIndex.build(emptyList())
        private val emptyConversations = ConversationListIndex.build(emptyList(), emptyList(), emptyList())
        private val signedOut = AppListProjection("", emptyContacts, emptyConversations)

        fun empty(accountId: String = ""): AppListProjection = when {
            accountId.isBlank() -> signedOut
            else -> AppListProjection(
                accountId = accountId,
                contacts = emptyContacts,
                conversations = emptyConversations,
            )
        }
    }
}

/**
 * Uses Dispatchers.Default and Locale.ROOT unless given others, and builds with
 * AppListInputs.build.
 */
fun Flow<AppState>.listProjections(
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    locale: Locale = Locale.ROOT,
): Flow<AppListProjection> = listProjections(dispatcher, locale) { inputs, targetLocale ->
    inputs.build(targetLocale)
}

/**
 * The caller supplies the build step. The rendezvous buffer gives mapLatest zero capacity, so each
 * projection is handed over only when the collector takes it.
 */
internal fun Flow<AppState>.listProjections(
    dispatcher: CoroutineDispatcher,
    locale: Locale,
    build: suspend (AppListInputs, Locale) -> AppListProjection,
): Flow<AppListProjection> = map(AppListInputs::from)
    .distinctUntilChanged()
    .mapLatest { inputs ->
        if (inputs.accountId.isEmpty()) {
            // Signed-out inputs skip the dispatcher switch and the build.
            AppListProjection.empty()
        } else {
            // The checks before and after the build drop a result that finishes after mapLatest
            // has cancelled this block.
            withContext(dispatcher) {
                currentCoroutineContext().ensureActive()
                build(inputs, locale).also {
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }
    .buffer(Channel.RENDEZVOUS)

/**
 * Wraps the iterable so every iteration step checks the context for cancellation.
 */
internal fun <T> Iterable<T>.cancellable(context: CoroutineContext): Iterable<T> =
    Iterable {
        // A fresh iterator is made each time the Iterable is iterated, so several passes over the
        // same list each start at the beginning.
        val iterator = iterator()
        object : Iterator<T> {
            override fun hasNext(): Boolean {
                // Throws CancellationException once the context is cancelled, which aborts the
                // surrounding loop.
                context.ensureActive()
                return iterator.hasNext()
            }

            override fun next(): T {
                context.ensureActive()
                return iterator.next()
            }
        }
    }
