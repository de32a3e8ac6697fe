/*
 * Turns a typed meeting code or an invitation link into credentials. parse normalises and checks
 * the code, then derives a UUID-shaped room id and a key from SHA-256 of the formatted meeting id
 * under two tags, so the same code always yields the same pair. invitation accepts a bare code, a
 * compact meeting.token form, or a link whose query and fragment carry fields, and returns the
 * credentials with a token.
 */
package cc.draravan.nativeapp.domain

import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom

data class MeetingCredentials(
    val meetingId: String,
    val roomId: String,
    val key: String,
) {
    companion object {
        /**
         * 32 symbols, without I, O, 0 or 1.
         */
        private const val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        fun create(): MeetingCredentials {
            val random = SecureRandom()
            val suffix = (1..20).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
            return parse("" + suffix)
        }

        fun parse(raw: String): MeetingCredentials {
            val normalized =
                raw.trim().uppercase().replace("-", "").replace(" ", "")
            require(
                normalized.startsWith("") &&
                    normalized.length == 23 &&
                    normalized.drop(3).all { it in alphabet },
            ) { "会议号格式不正确" }
            // Groups the characters after the first three into fours joined by hyphens; this
            // formatted id, not the raw input, feeds both hashes.
            val meetingId = "" + normalized.drop(3).chunked(4).joinToString("-")
            // First 16 bytes of the SHA-256 digest, with version 4 and RFC 4122 variant bits, in UUID layout
            val roomBytes = sha256(
                "ORBITA_MEETING_ROOM_V1|$meetingId".toByteArray(Charsets.UTF_8),
            ).copyOf(16)
            roomBytes[6] = (roomBytes[6].toInt() and 0x0f or 0x40).toByte()
            roomBytes[8] = (roomBytes[8].toInt() and 0x3f or 0x80).toByte()
            val digits = hex(roomBytes)
            val roomId = digits.take(8) + "-" + digits.substring(8, 12) + "-" + digits.substring(12, 16) + "-" +
                digits.substring(16, 20) + "-" + digits.substring(20)
            // Uses the full digest under another tag, so the key and room id differ yet both
            // follow from the meeting id.
            val keyBuffer = sha256(
                "ORBITA_MEETING_KEY_V1|$meetingId".toByteArray(Charsets.UTF_8),
            )
            val key = b64(keyBuffer)
            return MeetingCredentials(meetingId, roomId, key)
        }

        fun invitation(raw: String): Pair<MeetingCredentials, String> {
            // A bare meeting code is accepted first and comes back with an empty token.
            runCatching { parse(raw) }.getOrNull()?.let { return it to "" }
            val uri = URI(raw.trim())
            // Links must be https to that exact host, with no user info and no explicit port; text
            // without a scheme passes.
            require(
                uri.scheme == null ||
                    (uri.scheme == "https" &&
                        uri.host == "app.example" &&
                        uri.userInfo == null &&
                        uri.port == -1),
            ) { "请使用 Orbita 官方会议链接" }
            val fragment = uri.rawFragment.orEmpty()
            val assignments =
                if (uri.scheme == null) {
                    raw.trim()
                } else {
                    fragment
                }
            // A dot with no equals sign means the compact form, split at the first dot into
            // meeting and token.
            if (assignments.contains('.') && !assignments.contains('=')) {
                val parts = assignments.split('.', limit = 2)
                val meeting = parts[0].let {
                    if (it.startsWith("", true)) it
                    else "" + it
                }
                require(Regex("").matches(parts[1]))
                return parse(meeting) to parts[1]
            }
            // Query and fragment fields are merged; only the three known keys are kept, each
            // URL-decoded, and a repeated one fails.
            val query =
                mutableMapOf<String, String>()
            (uri.rawQuery.orEmpty() + "&" + fragment)
                .split('&')
                .filter { it.isNotBlank() }
                .forEach { item ->
                    val parts = item.split('=', limit = 2)
                    val key = URLDecoder.decode(parts[0], "UTF-8")
                    if (key in setOf("meeting", "inviteToken", "shortCode")) {
                        require(!query.containsKey(key)) { "" }
                        query[key] = URLDecoder.decode(parts.getOrNull(1).orEmpty(), "UTF-8")
                    }
                }
            // inviteToken takes precedence over shortCode; with neither, the token is empty.
            val token =
                query["inviteToken"]
                    ?: query["shortCode"]
                    ?: ""
            require(token.isEmpty() || Regex("").matches(token))
            val meeting = query["meeting"] ?: error("链接中没有会议号")
            return parse(meeting) to token
        }
    }
}
