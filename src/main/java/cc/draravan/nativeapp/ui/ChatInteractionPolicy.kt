/*
 * Stateless helpers for chat screens. They detect newly arrived message keys, resolve reply
 * targets and quote previews, and bound the undo history and stroke points. They also set the
 * thresholds for voice-cancel drags, image panning and unscaled cover decoding. Message identity,
 * validity and previews come from ChatMessagePolicy, and JSON fields are read through str.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.NativeMessage
import org.json.JSONObject

val NativeMessage.chatUiKey: String get() = ChatMessagePolicy.deletionKey(this)

object ChatInteractionPolicy {
    const val undoByteBudget = 24 * 1024 * 1024L

    // Returns the keys of current that come before the first key already in previous: previous [b,
    // c] and current [a, b, c] give [a]. The result is empty when either list is empty, when the
    // first key is old, or when no key is old.
    fun newTailKeys(previous: List<String>, current: List<String>): List<String> {
        if (previous.isEmpty() || current.isEmpty()) return emptyList()
        val old = previous.toHashSet()
        val oldest = current.indexOfFirst(old::contains)
        return if (oldest <= 0) emptyList() else current.take(oldest)
    }

    // Matches the id case-insensitively and requires a valid message. A non-blank sender UID must
    // equal ownUid for outgoing messages or the peer UID otherwise. No match, or several matches,
    // gives null.
    fun replyTarget(
        messages: List<NativeMessage>,
        reply: JSONObject,
        ownUid: String,
    ): NativeMessage? {
        val messageId = str(reply, "messageId")
        val senderUID = str(reply, "senderUID")
        return messages.filter { message ->
            message.id.equals(messageId, ignoreCase = true) &&
                ChatMessagePolicy.valid(message) &&
                (
                    senderUID.isBlank() ||
                        senderUID == if (message.outgoing) ownUid else message.peerUid
                    )
        }.singleOrNull()
    }

    fun quote(
        messages: List<NativeMessage>,
        reply: JSONObject,
        ownUid: String,
        sourceName: (NativeMessage) -> String,
    ): ChatResolvedQuote {
        val sourceUID = str(reply, "senderUID")
        // Unlike replyTarget, a blank sender UID is never resolved here and yields the unverified
        // placeholder.
        if (sourceUID.isBlank()) {
            return ChatResolvedQuote(
                senderName = "引用消息",
                preview = "引用消息尚未验证，请加载原消息后查看。",
            )
        }
        val matches = messages.filter {
            it.id.equals(str(reply, "messageId"), ignoreCase = true) &&
                sourceUID == if (it.outgoing) ownUid else it.peerUid
        }
        // Zero or duplicate matches fall back to the same placeholder instead of picking one.
        val target = matches.singleOrNull() ?: return ChatResolvedQuote(
            senderName = "引用消息",
            preview = "引用消息尚未验证，请加载原消息后查看。",
        )
        val name = sourceName(target).ifBlank { "引用消息" }
        return when (str(target.payload, "kind")) {
            "recalled" -> ChatResolvedQuote(name, "原消息已撤回")
            "deleted" -> ChatResolvedQuote(name, "原消息已删除")
            "unavailable" -> ChatResolvedQuote(name, "原消息暂不可读取")
            else -> {
                if (reply.optBoolean("redacted") || !ChatMessagePolicy.valid(target)) {
                    ChatResolvedQuote(name, "原消息暂不可验证")
                } else {
                    // Only this branch passes the target's UI key, and the preview is cut to 240
                    // characters.
                    ChatResolvedQuote(name, ChatMessagePolicy.preview(target).take(240), target.chatUiKey)
                }
            }
        }
    }

    // Walks from the end of the list, keeping at most five sizes whose running total fits the
    // budget, and stops at the first non-positive or overflowing size. For example, [10, 20, 5]
    // MiB with 24 MiB keeps 5, then 20 would make 25, so the count is 1.
    fun retainedUndoCount(byteSizes: List<Long>, budget: Long = undoByteBudget): Int {
        var used = 0L
        var count = 0
        for (size in byteSizes.asReversed().take(5)) {
            if (size <= 0L || size > budget - used) break
            used += size
            count += 1
        }
        return count
    }

    // At limit, even indices and the last point are kept before appending: 1000 points shrink to
    // 501, then the new point makes 502.
    fun <T> appendStroke(points: List<T>, point: T, limit: Int = 1_000): List<T> {
        require(limit >= 4)
        val base = if (points.size < limit) {
            points
        } else {
            points.filterIndexed { index, _ -> index % 2 == 0 || index == points.lastIndex }
        }
        return base + point
    }

    fun canCopy(message: NativeMessage): Boolean =
        str(message.payload, "kind") == "text" && str(message.payload, "text").isNotBlank() && message.payload.optJSONObject("sticker") == null

    // Entering the cancel state needs a drag past -72 horizontally or -64 vertically, but leaving
    // it needs a return inside -52 and -44. Non-finite input keeps the previous state.
    fun voiceCancel(horizontal: Float, vertical: Float, wasCancelling: Boolean): Boolean {
        if (!horizontal.isFinite() || !vertical.isFinite()) return wasCancelling
        val outward = if (wasCancelling) -52f else -72f
        val upward = if (wasCancelling) -44f else -64f
        return horizontal < outward || vertical < upward
    }

    // The bound is half the extra size the zoom adds, with zoom capped at 5: a viewport of 1000 at
    // zoom 3 allows ±1000.
    fun boundedPan(value: Float, viewport: Int, zoom: Float): Float {
        if (!value.isFinite() || viewport <= 0 || !zoom.isFinite() || zoom <= 1f) return 0f
        val maxPan = viewport * (zoom.coerceAtMost(5f) - 1f) / 2f
        return value.coerceIn(-maxPan, maxPan)
    }

    // The product is computed as a Long so large sides cannot overflow Int: 2000×2000 passes,
    // 3000×2000 does not.
    fun mayDecodeUnscaledCover(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && width.toLong() * height <= 4_194_304L

    fun shouldFollowLocalSend(wasFollowing: Boolean, sameGesture: Boolean, scrolling: Boolean): Boolean =
        wasFollowing && sameGesture && !scrolling
}
