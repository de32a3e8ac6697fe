/*
 * Decides chat list scrolling from plain numbers and ids: whether the view sits at the newest end,
 * how to react when the newest message changes, and where to land when restoring a saved position.
 */
package cc.draravan.nativeapp.domain

/** 滚动定位策略：只有在用户停留在最新端且未在滚动时才跟随新消息。 */
object ChatScrollPolicy {
    /**
     * Index 0 is the newest item, so index 0 with offset 40 and threshold 48 counts as latest; a
     * negative threshold acts as 0.
     */
    fun isAtLatest(index: Int, offset: Int, thresholdPx: Int) =
        index == 0 && offset <= thresholdPx.coerceAtLeast(0)

    fun onLatestChanged(previousId: String?, latestId: String?, followLatest: Boolean, scrolling: Boolean) = when {
        // A missing id on either side, or an unchanged newest id, never moves the list.
        previousId == null || latestId == null || previousId == latestId -> ChatLatestAction.KEEP_POSITION
        followLatest && !scrolling -> ChatLatestAction.FOLLOW_LATEST
        else -> ChatLatestAction.SHOW_NEW_MESSAGE
    }

    fun restoreAnchor(
        newestFirstIds: List<String>,
        savedId: String?,
        fallbackIndex: Int,
        savedOffset: Int,
    ): ChatScrollAnchor? {
        if (newestFirstIds.isEmpty()) return null
        // An id absent from the list falls back to the clamped index; for example, fallback 9 on 5
        // ids gives 4.
        val resolvedIndex = savedId
            ?.let(newestFirstIds::indexOf)
            ?.takeIf { it >= 0 }
            ?: fallbackIndex.coerceIn(0, newestFirstIds.lastIndex)
        return ChatScrollAnchor(resolvedIndex, savedOffset.coerceAtLeast(0))
    }
}
