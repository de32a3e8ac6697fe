/*
 * Helpers that normalize and check email addresses and pick a contact's display name, preferring a
 * non-blank trimmed remark.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

fun normalizeEmail(value: String): String = value.trim().lowercase()

fun validEmail(value: String): Boolean = normalizeEmail(value).let { email ->
    email.length in 3..254 && email.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
}

fun JSONObject.contactName(): String =
    str("remark").trim().ifEmpty { name() }
