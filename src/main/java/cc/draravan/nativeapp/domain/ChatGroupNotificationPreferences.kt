/*
 * Reads and writes the muted group ids kept under mutedGroupIds in a JSON object.
 */
package cc.draravan.nativeapp.domain

import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

object ChatGroupNotificationPreferences {
    private val groupPattern =
        Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")

    fun parse(value: JSONObject): Set<String>? {
        val encoded = value.optJSONArray("mutedGroupIds") ?: return null
        val groups = linkedSetOf<String>()
        for (index in 0 until encoded.length()) {
            // A missing array, a non-string entry or a non-UUID-shaped id rejects the whole list
            // with null.
            val group = encoded.opt(index) as? String ?: return null
            if (!groupPattern.matches(group)) return null
            // Lowercasing merges ids that differ only in case.
            groups += group.lowercase()
        }
        return groups
    }

    /**
     * Sorting gives one array order for a given set.
     */
    fun encode(groups: Set<String>): JSONObject =
        JSONObject().put("mutedGroupIds", JSONArray(groups.sorted()))
}
