/*
 * Resolves a member's role from a group object, normalizes typed group numbers, and serializes
 * JSON values into a key-sorted canonical string so that equal contents give identical text.
 */
package cc.draravan.nativeapp.domain

import org.json.JSONArray
import org.json.JSONObject

object GroupProtocol {
    enum class MemberRole { OWNER, ADMIN, MEMBER }

    fun memberRole(group: JSONObject, address: String): MemberRole = when {
        address.isBlank() -> MemberRole.MEMBER
        group.optString("owner") == address -> MemberRole.OWNER
        group.optJSONArray("admins")?.let { admins ->
            (0 until admins.length()).any { admins.opt(it) == address }
        } == true -> MemberRole.ADMIN
        else -> MemberRole.MEMBER
    }

    fun uid(value: String): String {
        // Trim, uppercase, and strip the GRP prefix, dashes and spaces: " grp 1234-5678" becomes
        // 12345678 and is returned as GRP-1234-5678.
        val digits = value.trim().uppercase().removePrefix("GRP").replace("-", "").replace(" ", "")
        require(Regex("[0-9]{8}").matches(digits)) { "请输入八位群号码，例如 GRP-1234-5678" }
        return "GRP-${digits.take(4)}-${digits.takeLast(4)}"
    }

    fun canonical(value: Any?): String = when (value) {
        // Doubles and other types fall to error, which throws IllegalStateException, so the output
        // only ever holds strings, integers, booleans and nulls.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonical(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Boolean, is Int, is Long -> value.toString()
        else -> error("群组参数类型不受支持")
    }
}
