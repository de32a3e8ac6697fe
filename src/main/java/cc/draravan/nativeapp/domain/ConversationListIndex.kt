/*
 * Turns group JSON objects, friend JSON objects and message snapshots into an immutable,
 * searchable list of conversation rows. build makes one pass over the messages, keeping the latest
 * snapshot per group key and per peer uid. It then emits a row for each group, one for each
 * distinct visible friend, and a placeholder for each remaining peer that has messages. The rows
 * are sorted newest first by their date string and frozen. search filters that frozen list. Hidden
 * peers are dropped from friend rows and message rows alike, while groups are never hidden.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject
import java.util.Collections

/**
 * The constructor is private, so rows always comes from build, already sorted and unmodifiable.
 */
class ConversationListIndex private constructor(val rows: List<ConversationRow>) {
    /**
     * A blank query returns the same rows instance. Otherwise the result is a new frozen list of
     * the rows whose search fields match the raw query.
     */
    fun search(query: String): List<ConversationRow> = if (query.isBlank()) rows else rows.filter { it.searchFields.matches(query) }.frozenList()

    companion object {
        fun build(groups: Iterable<JSONObject>, friends: Iterable<JSONObject>, messages: Iterable<ConversationMessageSnapshot>, hiddenRecentPeers: Set<String> = emptySet()): ConversationListIndex {
            // Overload for callers that already hold snapshots; it passes an identity mapper.
            return build(groups, friends, messages, hiddenRecentPeers) { it }
        }

        // The snapshot mapper is called exactly once for each message.
        fun <M> build(
            groups: Iterable<JSONObject>,
            friends: Iterable<JSONObject>,
            messages: Iterable<M>,
            hiddenRecentPeers: Set<String> = emptySet(),
            snapshot: (M) -> ConversationMessageSnapshot,
        ): ConversationListIndex {
            // 每条消息只遍历一次：群按 group key，单聊按 peerUid 分别保留最新候选。
            val groupLatest = HashMap<String, ConversationMessageSnapshot>()
            val peerLatest = LinkedHashMap<String, ConversationMessageSnapshot>()
            for (message in messages) {
                val item = snapshot(message)
                // Keys that start with "group:" go to the group map even for hidden peers. Every
                // other message is keyed by peerUid, and only when that peer is not hidden.
                if (item.conversationKey.startsWith("group:")) {
                    groupLatest.keepLatest(item.conversationKey, item)
                } else if (item.peerUid !in hiddenRecentPeers) {
                    peerLatest.keepLatest(item.peerUid, item)
                }
            }
            val built = ArrayList<ConversationRow>()
            for (group in groups) {
                val id = group.str("id")
                // This key must equal the messages' conversationKey for them to attach. Without a
                // match, last is null and the subtitle falls back to groupUid.
                val key = "group:$id"
                val last = groupLatest[key]
                built += row(
                    key = key,
                    isGroup = true,
                    id = id,
                    name = group.str("name"),
                    emptySubtitle = group.str("groupUid"),
                    avatar = group.str("avatarDataUrl"),
                    last = last,
                    searchName = group.name(),
                    groupName = group.str("name"),
                    username = group.str("username"),
                    uid = group.str("uid"),
                )
            }
            // seen removes duplicate friend uids, so the first entry wins. It also stops
            // placeholder rows below for peers a friend row already covers.
            val seen = HashSet<String>()
            for (friend in friends) {
                val uid = friend.str("uid")
                if (uid in hiddenRecentPeers || !seen.add(uid)) continue
                val name = friend.contactName()
                val last = peerLatest[uid]
                built += row(
                    key = "peer:$uid",
                    isGroup = false,
                    id = uid,
                    name = name,
                    emptySubtitle = "开始聊天",
                    avatar = friend.str("avatarDataUrl"),
                    last = last,
                    searchName = name,
                    groupName = friend.name(),
                    username = friend.str("username"),
                    uid = uid,
                )
            }
            // Peers that have messages but no friend entry get a "UID <uid>" placeholder with an
            // empty avatar and username. The LinkedHashMap keeps their first-seen order until the
            // sort.
            for ((uid, last) in peerLatest) {
                if (seen.add(uid)) {
                    built += row("peer:$uid", false, uid, "UID $uid", "开始聊天", "", last, "UID $uid", "", "", uid)
                }
            }
            // Dates are compared as strings, so a row with no message (date "") sorts after every
            // row with a non-empty date. The sort is stable, so ties keep the order groups,
            // friends, then placeholders.
            if (built.size > 1) built.sortByDescending { it.date }
            return ConversationListIndex(built.frozenList())
        }

        private fun MutableMap<String, ConversationMessageSnapshot>.keepLatest(key: String, candidate: ConversationMessageSnapshot) {
            val current = this[key]
            // The strict > keeps the first-seen message when two dates are equal, and it compares
            // the strings lexicographically.
            if (current == null || candidate.date > current.date) put(key, candidate)
        }

        private fun row(
            key: String,
            isGroup: Boolean,
            id: String,
            name: String,
            emptySubtitle: String,
            avatar: String,
            last: ConversationMessageSnapshot?,
            searchName: String,
            groupName: String,
            username: String,
            uid: String,
        ): ConversationRow {
            // For "yyyy-MM-ddTHH:mm:ss...", take(16) gives "yyyy-MM-ddTHH:mm" and time
            // becomes "HH:mm". Without a 'T' the first 16 characters are kept.
            val date = last?.date.orEmpty()
            return ConversationRow(
                key = key,
                isGroup = isGroup,
                targetId = id,
                displayName = name,
                subtitle = last?.text?.ifBlank { "[消息]" } ?: emptySubtitle,
                avatar = avatar,
                date = date,
                time = date.take(16).substringAfter('T'),
                lastMessageId = last?.id,
                searchFields = ConversationSearchFields(
                    displayName = searchName,
                    groupName = groupName,
                    username = username,
                    uid = uid,
                    lastMessageText = last?.text.orEmpty(),
                ),
            )
        }

        // The list is copied before wrapping, so later changes to the source list cannot show
        // through.
        private fun <T> List<T>.frozenList(): List<T> = Collections.unmodifiableList(ArrayList(this))
    }
}
