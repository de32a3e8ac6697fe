package cc.draravan.nativeapp.ui

import org.json.JSONObject

/** Default content type of the group list: none. */
internal object GroupRowNoContentType : (JSONObject) -> Nothing? {
    /**
     * Every group maps to null, so all rows share one content type.
     */
    override fun invoke(item: JSONObject) = null
}
