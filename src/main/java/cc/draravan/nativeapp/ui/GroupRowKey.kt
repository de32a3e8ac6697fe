package cc.draravan.nativeapp.ui

import org.json.JSONObject

/** Maps a list index of the group list to the key of the group at that index. */
internal class GroupRowKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; lazy lists reject duplicates.
     */
    override fun invoke(index: Int) = key(items[index])
}
