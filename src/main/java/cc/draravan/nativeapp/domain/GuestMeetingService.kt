/*
 * Joins a meeting as a guest by exchanging a stable device identity and a per-room session token
 * for a meeting token. The join key and guest id are created once and kept in the SecretStore. The
 * session token is stored per roomId and refreshed from each reply. The reply is rejected unless
 * end-to-end encryption is required and, for a professional meeting, unless the role is something
 * other than host.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class GuestMeetingService(private val api: DraravanApi, private val vault: SecretStore) {
    suspend fun join(credentials: MeetingCredentials, invite: String, passcode: String, displayName: String): JSONObject {
        // The name is validated before any key is generated, so a bad name leaves the vault
        // untouched.
        val name = normalizeName(displayName) ?: error("请输入 1–40 个字符的参会名称")
        // 首次生成后立即本地持久化，重连或网络重试不会变更访客身份。
        val joinKey = vault.get("meeting.guestJoinKey") ?: run {
            // 32 random bytes encode to a 43-character URL-safe string without padding.
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also { vault.put("meeting.guestJoinKey", it) }
        }
        val guestId = vault.get("meeting.guestId") ?: uuid().also { vault.put("meeting.guestId", it) }
        val sessionKey = "meeting.guestSession.${credentials.roomId}"
        val response = try { api.request("/api/meetings/guest-token", method = "POST", body = obj(
            "roomId" to credentials.roomId,
            "guestId" to guestId,
            "guestJoinKey" to joinKey,
            "guestSessionToken" to vault.get(sessionKey).orEmpty(),
            "inviteToken" to invite,
            "meetingPasscode" to passcode,
            "name" to name,
            "clientType" to "mobile",
            "clientProtocol" to 2,
        )) } catch (error: ApiFailure) {
            // 只有服务器明确拒绝旧会话后才清除它。
            if (error.code == "guest_session_invalid") vault.put(sessionKey, null)
            throw error
        }
        // The new token is stored before the checks below, so it persists even when join then
        // throws.
        response.str("guestSessionToken")!!.takeIf { it.isNotBlank() }?.let { vault.put(sessionKey, it) }
        if (!response.optBoolean("endToEndEncryptionRequired")) error("会议尚未启用端到端加密")
        if (response.str("meetingScope") == "professional" && response.str("role") == "host") error("专业会议需由电脑端主持")
        return response
    }

    companion object {
        /**
         * 名称需为 1–40 个码点，且不含控制字符与双向文本格式字符
         * （U+202A–U+202E、U+2066–U+2069）。
         */
        fun normalizeName(value: String): String? {
            val name = value.trim()
            if (name.isEmpty() || name.codePointCount(0, name.length) > 40) return null
            return name.takeUnless {
                // Checks run per UTF-16 char; surrogate halves are neither control nor bidi
                // characters, so emoji pass, and "  Ana " returns Ana.
                it.any { ch -> Character.isISOControl(ch) || ch in '\u202A'..'\u202E' || ch in '\u2066'..'\u2069' }
            }
        }
    }
}
