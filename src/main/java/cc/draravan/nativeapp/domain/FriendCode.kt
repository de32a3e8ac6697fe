/*
 * Turns invite links or bare account identifiers into a FriendCode holding a lowercased UID, and
 * url renders it back as a link. parse rejects oversized input, then checks the URI piece by piece
 * before handing the query value to fromUID; any exception inside becomes null.
 */
package cc.draravan.nativeapp.domain

import java.net.URI

/**
 * 好友邀请链接 `draravan://friend?uid=«account»`（或合法的精简 UID）将对方账户
 * 标识解析为可定位 UID。输入上限为 128 UTF-8 字节。
 */
data class FriendCode private constructor(val uid: String) {
    val url: String get() = "draravan://friend?uid=$uid"

    companion object {
        fun fromUID(uid: String): FriendCode? {
            if (!Regex(account).matches(uid)) return null
            return FriendCode(uid.lowercase())
        }

        fun parse(value: String): FriendCode? {
            return runCatching {
                // 超过 128 个 UTF-8 字节的输入在交给 URI 解析前直接拒绝。
                if (value.toByteArray(Charsets.UTF_8).size > limit) return null
                val uri = URI(value)
                if (!uri.scheme.equals("draravan", true) || !uri.host.equals("friend", true)) return null
                if (!uri.rawPath.orEmpty().isEmpty() || uri.userInfo != null || uri.port != -1 || uri.rawFragment != null) return null
                val query = uri.rawQuery.orEmpty()
                // The raw query must be exactly one uid pair, so extra parameters or
                // percent-encoded characters are rejected.
                if (!parameter.matches(query)) return null
                fromUID(query.removePrefix("uid="))
            }.getOrNull()
        }

        private const val account = "[1-9][0-9]{0,4}|(?i:mio-[0-9]{4}-[0-9]{4})"
        private val parameter = Regex("uid=($account)")
        private const val limit = 128
    }
}
