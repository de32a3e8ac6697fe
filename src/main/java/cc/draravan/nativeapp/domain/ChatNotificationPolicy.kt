/*
 * Decides which incoming chat messages may raise a notification and records each one shown or
 * suppressed so it is not raised twice. observe and reconcile replace the latest snapshot, and
 * every setter re-marks snapshot messages that are now muted, disabled, in an active conversation
 * or visible as already delivered. canPresent applies every check, claim records a delivery and
 * release undoes it. Nothing is presented until bind sets a nonblank scope, and public methods
 * synchronize on the instance.
 */
package cc.draravan.nativeapp.domain

import kotlin.math.max

class ChatNotificationPolicy(
    private val now: () -> Long = System::currentTimeMillis
) {
    private var scope = ""
    /**
     * The first observe after bind only records the sequence high-water mark and returns nothing,
     * so history already present is not announced.
     */
    private var baseline = false
    /**
     * Highest serverSeq seen among non-outgoing messages; it only grows within one scope.
     */
    private var incomingThrough = 0L
    private var enabled = true
    /**
     * Until setMutedGroups runs, any message with a nonblank groupId fails canPresent.
     */
    private var groupsReady = false
    private var mutedGroups: Set<String> = emptySet()
    private var latest: Map<String, ChatNotice> = emptyMap()
    private val visible = linkedMapOf<String, Set<String>>()
    private val activeConversations = linkedMapOf<String, String>()
    /**
     * Keys are "scope:key" mapped to the time recorded; insertion order lets trimming drop the
     * oldest first.
     */
    private val delivered = linkedMapOf<String, Long>()
    private val lifetimeMs = 10 * 60_000L

    @Synchronized
    fun bind(next: String) {
        // delivered is kept across scopes because its keys carry the scope prefix.
        if (scope == next) return
        scope = next
        baseline = false
        incomingThrough = 0L
        enabled = true
        groupsReady = false
        mutedGroups = emptySet()
        latest = emptyMap()
        visible.clear()
        activeConversations.clear()
    }

    @Synchronized
    fun setEnabled(value: Boolean) {
        enabled = value
        consumeSuppressed()
    }

    @Synchronized
    fun setMutedGroups(groups: Set<String>) {
        groupsReady = true
        // Lowercased to match the lowercased groupId comparisons.
        mutedGroups = groups.mapTo(linkedSetOf()) { it.lowercase() }
        consumeSuppressed()
    }

    @Synchronized
    fun observe(messages: List<ChatNotice>): List<ChatNotice> {
        latest = messages.associateBy(ChatNotice::key)
        consumeVisible()
        consumeSuppressed()
        // Only messages newer than the previously seen incoming sequence are reported.
        val previousThrough = incomingThrough
        // Example: previous 40, incoming seqs 38 and 45 give 45; outgoing messages are ignored,
        // and an empty list keeps 40.
        incomingThrough = max(previousThrough, messages.filterNot(ChatNotice::outgoing).maxOfOrNull { it.serverSeq } ?: 0L)
        if (!baseline) {
            baseline = true
            return emptyList()
        }
        if (scope.isBlank() || !enabled) return emptyList()
        // Visible and suppressed messages were just marked delivered above, so they drop out here;
        // results are not claimed.
        return messages.filter { message ->
            message.eligible && message.serverSeq > previousThrough && canPresent(message)
        }
    }

    @Synchronized
    fun reconcile(messages: List<ChatNotice>) {
        latest = messages.associateBy(ChatNotice::key)
        consumeVisible()
        consumeSuppressed()
    }

    @Synchronized
    fun setVisible(owner: String, messages: Set<String>) {
        if (messages.isEmpty()) visible.remove(owner) else visible[owner] = messages.toSet()
        consumeVisible()
    }

    @Synchronized
    fun removeVisible(owner: String) {
        visible.remove(owner)
    }

    @Synchronized
    fun setActiveConversation(owner: String, conversation: String?) {
        if (conversation.isNullOrBlank()) {
            activeConversations.remove(owner)
        } else {
            activeConversations[owner] = conversation.lowercase()
        }
        consumeSuppressed()
    }

    @Synchronized
    fun removeActiveConversation(owner: String) {
        activeConversations.remove(owner)
    }

    @Synchronized
    fun isActiveConversation(message: ChatNotice): Boolean =
        knownActive(latest[message.key] ?: message)

    private fun knownActive(message: ChatNotice): Boolean {
        // Stored conversations are lowercased, so the match ignores case.
        if (message.conversationScope.isNotBlank() && message.conversationScope.lowercase() in activeConversations.values) return true
        return false
    }

    @Synchronized
    fun canPresent(message: ChatNotice, requireInSnapshot: Boolean = false): Boolean {
        prune()
        // The snapshot copy, when present, decides eligibility, group, activity and visibility.
        val current = latest[message.key]
        // A stale target whose seq differs from the snapshot is rejected; one absent from the
        // snapshot is rejected if another key has its id, or if it has no conversationScope while
        // any conversation is active.
        return scope.isNotBlank() && enabled && message.eligible &&
            (!requireInSnapshot || current != null) &&
            (current == null || current.eligible && current.serverSeq == message.serverSeq) &&
            (current != null || latest.values.none { it.messageId.equals(message.messageId, ignoreCase = true) }) &&
            !knownActive(current ?: message) &&
            (current != null || activeConversations.isEmpty() || message.conversationScope.isNotBlank()) &&
            (
                (current?.groupId ?: message.groupId).lowercase().let {
                    // A blank group always passes.
                    it.isBlank() || groupsReady && it !in mutedGroups
                }
            ) &&
            !matchesVisible(current ?: message) &&
            "$scope:${message.key}" !in delivered
    }

    @Synchronized
    fun claim(message: ChatNotice, requireInSnapshot: Boolean = false): Boolean {
        if (!canPresent(message, requireInSnapshot)) return false
        delivered["$scope:${message.key}"] = now()
        // Caps the record at 1024 entries by removing the earliest inserted.
        while (delivered.size > 1024) delivered.remove(delivered.keys.first())
        return true
    }

    @Synchronized
    fun release(message: ChatNotice) {
        // Removing the record lets a later canPresent pass again.
        delivered.remove("$scope:${message.key}")
    }

    @Synchronized
    fun isVisible(message: ChatNotice): Boolean =
        matchesVisible(latest[message.key] ?: message)

    private fun matchesVisible(message: ChatNotice): Boolean = visible.values.any { messages ->
        if (message.scopeKey.isNotBlank()) {
            message.scopeKey in messages
        } else {
            messages.any { it.equals(message.messageId, ignoreCase = true) }
        }
    }

    private fun consumeSuppressed() {
        // Marking suppressed messages as delivered keeps them silent after unmuting or
        // re-enabling, until their entries expire.
        if (scope.isNotBlank()) latest.values
            .filter { message ->
                message.eligible && (!enabled || message.groupId.lowercase() in mutedGroups || knownActive(message))
            }
            .forEach { delivered["$scope:${it.key}"] = now() }
        // prune runs even with a blank scope, so expiry continues.
        prune()
        while (delivered.size > 1024) delivered.remove(delivered.keys.first())
    }

    private fun consumeVisible() {
        if (scope.isNotBlank()) latest.values
            .filter { it.eligible && matchesVisible(it) }
            .forEach { delivered["$scope:${it.key}"] = now() }
        prune()
        while (delivered.size > 1024) delivered.remove(delivered.keys.first())
    }

    private fun prune() {
        val cutoff = now() - lifetimeMs
        // An entry exactly at the cutoff survives.
        delivered.entries.removeAll { it.value < cutoff }
    }

    companion object {
        const val privateBody = "收到一条加密消息"
    }
}
