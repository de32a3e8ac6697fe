/*
 * Hides posts and comments whose author uid appears in a set of blocked accounts, and decides
 * which post author may be blocked. Both posts and detail first turn the block entries into a uid
 * set with blockedUIDs, then read each author's uid through the map and str helpers.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str

import org.json.JSONObject

object SocialBlockPolicy {
    /**
     * Matched in full: either a number from 1 to 99999 with no leading zero, or MIO- followed by
     * two groups of four digits.
     */
    private val accountUID = Regex("(?:[1-9][0-9]{0,4}|MIO-[0-9]{4}-[0-9]{4})")

    /**
     * Returns null unless the uid fits accountUID, is not the viewer's own uid, the author has a
     * non-blank address, and viewerCanManage is not true.
     */
    fun targetUID(post: JSONObject, ownUID: String): String? {
        val author = post.map("author")
        val uid = author.str("uid")
        return if (uid matches accountUID && uid != ownUID && author.str("address").isNotBlank() && !post.optBoolean("viewerCanManage")) uid else null
    }
    fun entryUID(entry: JSONObject): String {
        // Prefers a nested peer object, then a nested account object, and otherwise reads the uid
        // from the entry itself.
        val account = entry.optJSONObject("peer") ?: entry.optJSONObject("account") ?: entry
        return account.str("uid")
    }
    fun blockedUIDs(blocks: List<JSONObject>): Set<String> =
        blocks.map(::entryUID).filter(String::isNotBlank).toSet()
    fun posts(posts: List<JSONObject>, blocks: List<JSONObject>): List<JSONObject> {
        val blocked = blockedUIDs(blocks)
        return posts.filterNot { blocked.contains(it.map("author").str("uid")) }
    }
    fun detail(detail: JSONObject?, blocks: List<JSONObject>): JSONObject? {
        if (detail == null) return null
        val blocked = blockedUIDs(blocks)
        // A blocked post author hides the whole detail, not just the comments.
        if (blocked.contains(detail.map("post").map("author").str("uid"))) return null
        val comments = detail.list("comments")
        val kept = comments.filterNot { blocked.contains(it.map("author").str("uid")) }
        // If nothing was filtered, the same object is returned; otherwise a copy is parsed from
        // toString, so the caller's detail is left unchanged.
        return if (kept.size == comments.size) detail else JSONObject(detail.toString()).put("comments", kept.json())
    }
}
