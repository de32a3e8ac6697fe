package cc.draravan.nativeapp.ui

import org.json.JSONObject

/** Maps a list index of the group list to the content type of the group at that index. */
internal class GroupRowContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
