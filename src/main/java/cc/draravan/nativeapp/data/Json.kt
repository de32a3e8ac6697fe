package cc.draravan.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

// org.json helpers. Each reads leniently: a missing, null or mistyped field gives the default.

fun JSONObject?.str(key: String, default: String = ""): String {
    val value = this?.opt(key)
    return if (value is String || value is Number || value is Boolean) value.toString() else default
}

@JvmName("strOf")
fun str(source: JSONObject?, key: String, default: String = ""): String = source.str(key, default)

/** Null for a missing or mistyped field; callers either check for it or chain on it as a known object. */
fun JSONObject?.map(key: String) = (this ?: JSONObject()).optJSONObject(key)

@JvmName("mapOf")
fun map(source: JSONObject?, key: String) = source.map(key)

fun JSONObject?.list(key: String): List<JSONObject> {
    val array = this?.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

@JvmName("listOf")
fun list(source: JSONObject?, key: String): List<JSONObject> = source.list(key)

/** A person's display name: nickname, then the profile's nickname, the display name, the username, then the UID. */
fun JSONObject?.name(): String =
    str("nickname").ifBlank { map("profile").str("nickname") }.ifBlank { str("displayName") }.ifBlank { str("username") }.ifBlank { "UID ${str("uid")}" }

@JvmName("nameOf")
fun name(person: JSONObject?): String = person.name()

/** A null value leaves its key out. */
fun obj(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().apply { fields.forEach { (key, value) -> if (value != null) put(key, JSONObject.wrap(value)) } }

@JvmName("jsonOf")
fun json(items: List<Any?>): JSONArray = JSONArray().apply { items.forEach { put(JSONObject.wrap(it)) } }

fun List<Any?>.json(): JSONArray = json(this)
