/*
 * Maps a lazy-list index to the key computed for the JSONObject item at that index.
 */
package cc.draravan.nativeapp.ui

import org.json.JSONObject

class FeedItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
