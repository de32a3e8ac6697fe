package cc.draravan.nativeapp.domain

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.Pair

internal fun now(): String = Instant.now().toString()
internal fun uuid(): String = UUID.randomUUID().toString()

/**
 * URL-safe alphabet without padding; unb64 decodes that same form.
 */
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Two lowercase hex digits per byte, e.g. -1 gives "ff".
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Example: statement("P", "a" to 1, "b" to null) gives "P\na:1\nb:null".
 */
internal fun statement(prefix: String, vararg fields: Pair<String, Any?>): String =
    prefix + fields.joinToString("") { "\n${it.first}:${it.second}" }
